/*
 * Points the inherited WebView screen at a fixed page URL: url() overrides FragmentMyweb's default
 * and returns this class's constant.
 */
package obnobex.mactechinteractiv.obnobex.Fragments;

/**
 * Shows the videos of the station's Facebook page.
 */
public class FragmentFacebook2 extends FragmentMyweb {
    static final String URL = "https://www.facebook.com/example.station/videos";

    @Override
    String url() {
        return URL;
    }
}
