/*
 * A Picasso transformation that paints the source's centred square as a circle through a clamped
 * BitmapShader, then strokes a white ring just inside the circle's edge. The source is recycled
 * and the new bitmap returned, as Picasso requires when a transformation makes a copy.
 */
package obnobex.mactechinteractiv.obnobex.Utils.PicassoTransform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the centre square of an image to a circle with a white ring.
 */
public class CircleTransformWhite implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        float r = size / 2f;
        float cx = source.getWidth() / 2f;
        float cy = source.getHeight() / 2f;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Moves the source centre onto the output centre; for example, 200×100 gives size 100 and
        // r 50, and translate(-50, 0) puts (100, 50) at (50, 50).
        canvas.translate(r - cx, r - cy);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        // Integer division: size 100 gives 6, and any size under 15 gives the minimum of 1.
        float stroke = Math.max(1, size / 15);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(stroke);
        // A stroke is centred on its path, so shrinking the radius by half the width keeps the
        // ring inside the bitmap; for example 50 − 3 = 47.
        canvas.drawCircle(cx, cy, r - stroke / 2, paint);
        source.recycle();
        return out;
    }

    @Override
    public String key() {
        // Picasso adds this to its cache key, so it must change whenever the drawing does.
        return "circleWhite";
    }
}
