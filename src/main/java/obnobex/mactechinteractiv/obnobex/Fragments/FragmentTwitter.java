/*
 * Points the inherited WebView screen at a fixed profile URL by overriding url() to return the
 * constant.
 */
package obnobex.mactechinteractiv.obnobex.Fragments;

/**
 * Shows the station's Twitter page.
 */
public class FragmentTwitter extends FragmentMyweb {
    static final String URL = "https://twitter.com/examplestation";

    @Override
    String url() {
        return URL;
    }
}
