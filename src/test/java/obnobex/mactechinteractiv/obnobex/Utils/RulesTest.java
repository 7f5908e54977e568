/*
 * Tests JsonParser failures against the stub server, CircleTransformWhite's square crop and ring,
 * and MIFastBlur's local spread and its option to reuse the given bitmap.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileNotFoundException;

import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;
import obnobex.mactechinteractiv.obnobex.TestHost;
import obnobex.mactechinteractiv.obnobex.Utils.PicassoTransform.CircleTransformWhite;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void jsonParserFailsOnMissingPageAndNonJsonBody() throws Exception {
        TestHost.startStubs();
        // A missing page surfaces as FileNotFoundException, the way HttpURLConnection reports a
        // 404; a feed body fails as invalid JSON.
        assertThrows(FileNotFoundException.class, () -> JsonParser.readJsonFromUrl("https://graph.facebook.com/no.such.page"));
        assertThrows(JSONException.class, () -> JsonParser.readJsonFromUrl(TestHost.SPLASH_FEED));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleTransformCropsCentreSquareToCircleWithWhiteRing() {
        Bitmap source = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        // A 60×40 source crops to a 40×40 square; the corner lies outside the circle and stays
        // transparent, (20,1) sits on the white ring at the top and (20,20) is the blue centre.
        Bitmap out = new CircleTransformWhite().transform(source);
        assertEquals(40, out.getWidth());
        assertEquals(40, out.getHeight());
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        assertEquals(Color.WHITE, out.getPixel(20, 1));
        assertEquals(Color.BLUE, out.getPixel(20, 20));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fastBlurSpreadsPixelToNeighboursOnlyAndReusesBitmapOnRequest() {
        Bitmap source = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        source.setPixel(4, 4, Color.WHITE);
        // With false the blur must work on a copy and leave the source untouched.
        Bitmap out = MIFastBlur.doBlur(source, 1, false);
        assertNotSame(source, out);
        assertEquals(9, out.getWidth());
        assertEquals(9, out.getHeight());
        assertEquals(Color.BLACK, source.getPixel(3, 4));
        // With radius 1 the direct neighbours of the white pixel take part of its value, while the
        // far corner stays black.
        for (int red : new int[]{Color.red(out.getPixel(3, 4)), Color.red(out.getPixel(4, 3))}) {
            assertTrue(red > 0 && red < 255);
        }
        assertEquals(Color.BLACK, out.getPixel(0, 0));
        // With true the given bitmap itself is blurred and returned.
        assertSame(source, MIFastBlur.doBlur(source, 3, true));
    }
}
