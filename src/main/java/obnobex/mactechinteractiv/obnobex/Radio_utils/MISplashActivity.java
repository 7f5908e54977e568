/*
 * Splash screen that gates app start on network connectivity. When a network is connected, a
 * background task parses a remote XML feed and rewrites any .m3u playlist entries to the stream
 * URL they list. It then stores the item list in the RSSFeedUtils singleton, hands the feed to
 * MainActivity both as an intent extra and through AppConst.RSS_FEED, and finishes. Without a
 * network, a non-cancelable dialog is shown whose only button closes the activity.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.radio.rock.R;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.RSSFeedUtils;
import obnobex.mactechinteractiv.obnobex.Utils.AppConst;

public class MISplashActivity extends Activity {

    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute, which AsyncTask runs afterwards.
     */
    RSSFeed feed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        //Check for internet connectivity
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, hence the null check
        // first.
        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
        if (activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && activeNetworkInfo.isAvailable() ) {
            // Start async task to parse xml
            new AsyncLoadXMLFeed().execute();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                   // setCancelable(false) leaves Exit as the only way out of the dialog.
                   builder.setMessage("Unable to reach server, \nPlease check your connectivity.")
                    .setTitle("Demo Station")
                    .setCancelable(false)
                    .setPositiveButton("Exit",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MISplashActivity.this.finish();
                                }
                            }
                    );
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Create RSS parser object
            DOMParser rssParser = new DOMParser();

            // Get the xml document object
            feed = rssParser.parseXml("https://www.feeds.example/app/demostation/android.xml");

            // A null or empty list skips URL resolution but is still stored in RSSFeedUtils below.
            ArrayList<RSSItem> items = feed.getRssItems();
            if (items != null && items.size() > 0){
                // One client serves every playlist request in the loop, so connections are pooled
                // across items.
                OkHttpClient client = new OkHttpClient();
                for(int i = 0; i < items.size(); i++){
                    String url = items.get(i).getRadioStreamUrl();

                    // Resolve .m3u playlists to the stream URL they contain
                    if (url.endsWith(".m3u")){
                        // For .m3u URLs, the first line of the response body that is not blank or
                        // a "#" header or comment replaces the stream URL.
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        Response response;
                        try {
                            response = client.newCall(request).execute();
                            if (response.isSuccessful()){
                                String newUrl = response.body().string().replaceAll("(?m)^\\s*#.*$", "").trim().split("\\s+")[0];
                                items.get(i).setRadioStreamUrl(newUrl);
                                Log.d("RadioApp", "... "+i+". "+ items.get(i).getRadioName() + ", " + items.get(i).getRadioStreamUrl());
                            }
                            // An unsuccessful response leaves the item's original .m3u URL in
                            // place; an IOException is logged and the loop continues with the next
                            // item.
                            response.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            RSSFeedUtils.getInstance().setRssFeedArrayList(items);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Bundle bundle = new Bundle();

            // sending feed via bundle
            bundle.putSerializable("feed", feed);

            // sending feed via shared constant
            AppConst.RSS_FEED = feed;

            // Finishing after startActivity keeps the splash out of the back stack, so Back from
            // MainActivity does not return here.
            Intent i = new Intent(MISplashActivity.this, MainActivity.class);
            i.putExtras(bundle);
            startActivity(i);

            // stop the current activity
            MISplashActivity.this.finish();
        }
    }
}
