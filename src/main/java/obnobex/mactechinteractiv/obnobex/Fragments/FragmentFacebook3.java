/*
 * Points the inherited WebView screen at another fixed page URL by overriding url() to return the
 * constant below.
 */
package obnobex.mactechinteractiv.obnobex.Fragments;

/**
 * Shows the photos of the station's Facebook page.
 */
public class FragmentFacebook3 extends FragmentMyweb {
    static final String URL = "https://www.facebook.com/example.station/photos";

    @Override
    String url() {
        return URL;
    }
}
