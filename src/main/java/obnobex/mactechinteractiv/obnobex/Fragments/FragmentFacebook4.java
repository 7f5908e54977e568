/*
 * Points the inherited WebView screen at a third fixed page URL: url() overrides the default and
 * returns the constant.
 */
package obnobex.mactechinteractiv.obnobex.Fragments;

/**
 * Shows the events of the station's Facebook page.
 */
public class FragmentFacebook4 extends FragmentMyweb {
    static final String URL = "https://www.facebook.com/example.station/events";

    @Override
    String url() {
        return URL;
    }
}
