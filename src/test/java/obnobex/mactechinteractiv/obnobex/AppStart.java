/*
 * Boots the app inside one Robolectric test. The splash activity's next started intent is replayed
 * into MainActivity, so whatever extras the splash attached carry over. The output is text on
 * standard out plus a PNG of the window.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.radio.rock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

import obnobex.mactechinteractiv.obnobex.Radio_utils.MISplashActivity;

/**
 * The start: Robolectric plays the Android host. It starts the stand-ins, launches the launcher
 * activity, follows the splash to MainActivity, prints what the screen shows and writes
 * target/main-screen.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.device();
        MISplashActivity splash = Robolectric.buildActivity(MISplashActivity.class).setup().get();
        // Polls until the splash has started another activity.
        TestHost.waitFor("the station feed", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, whereas peekNextStartedActivity above only
        // looks at it.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the looper for 1500 ms so MainActivity's startup work is done before the screen is
        // read.
        TestHost.idle(1500);

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so they exist
            // whether or not the list has been laid out.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("List station: " + ((TextView) row.findViewById(R.id.title)).getText());
        }
        // The latest dialog is the station sheet; its RecyclerView holds one row per station, read
        // back through the bound holders.
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView stations = sheet.findViewById(R.id.listView_radio);
        for (int i = 0; i < stations.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = stations.findViewHolderForAdapterPosition(i);
            System.out.println("Sheet station: " + ((TextView) holder.itemView.findViewById(R.id.radioName)).getText());
        }
        sheet.dismiss();
        TestHost.idle(200);

        View window = main.getWindow().getDecorView();
        // Drawing the decor view into a bitmap of its own size gives real pixels only because the
        // class runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module root that
        // holds target.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
