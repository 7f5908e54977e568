/*
 * DisplayImage hands url to Picasso's shared instance, which loads it asynchronously into
 * imageView.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads images into views through Picasso.
 */
public class ImageLoader {

    public ImageLoader(Context context) {
    }

    public void DisplayImage(String url, ImageView imageView) {
        Picasso.get().load(url).into(imageView);
    }
}
