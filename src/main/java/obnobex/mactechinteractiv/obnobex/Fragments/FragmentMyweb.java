/*
 * Hosts one web page per screen. onCreateView inflates fragment_web as the WebView itself, turns
 * JavaScript on and loads whatever url() returns. That is Info.WebviewURL by default and a fixed
 * page in each subclass.
 */
package obnobex.mactechinteractiv.obnobex.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.radio.rock.R;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;

/**
 * Shows url() in a WebView with JavaScript on; links open inside it. Subclasses change the URL.
 */
public class FragmentMyweb extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_web, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigations inside this WebView instead of handing them
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url());
        return webView;
    }

    /**
     * Package-private so that subclasses in this package can override it; it is read once per
     * onCreateView.
     */
    String url() {
        return Info.WebviewURL;
    }
}
