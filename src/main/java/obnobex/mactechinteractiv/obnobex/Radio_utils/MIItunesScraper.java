/*
 * Fetches album art for a track in the background and hands the resulting bitmap to a callback on
 * the UI thread. The constructor builds an iTunes Search API query from the track title and starts
 * the task at once. doInBackground runs query() to get the JSON response, takes the first result's
 * artwork URL, and downloads a larger version of it. If the search or that download fails, it
 * downloads radioHttpImageUrl instead. onPostExecute passes the bitmap, which may be null, to
 * ItuneCover.onSuccess.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MIItunesScraper is scraping image from itunes.
 */

public class MIItunesScraper extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Holds the parsed search response, or null when query() failed.
     */
    private JSONObject jsonObj;
    /**
     * Shared result slot: both doInBackground and getImageFromXml write the decoded bitmap here.
     */
    private Bitmap mLargeAlbum;
    private ItuneCover listener;
    private String radioHttpImageUrl;

    /**
     * Because execute() is called here, the object must be created on a thread where AsyncTask may
     * be started, and each instance runs only once.
     */
    public MIItunesScraper(String profileUser, String trackInfo, String radioHttpImageUrl, ItuneCover listener) {
        this.listener = listener;
        this.radioHttpImageUrl = radioHttpImageUrl;
        // The iTunes Search API, asked for songs that match the track title.
        itunesUri = "https://itunes.apple.com/search?term=" + Uri.encode(trackInfo) + "&entity=song&limit=1";
        execute();
    }

    @Override
    protected Bitmap doInBackground(Void... v) {
        // limit=1 in the query means the results array holds at most one entry, so index 0 is the
        // only candidate. An empty array throws JSONException, which the catch below turns into
        // the fallback.
        jsonObj = query();
        // Get large album, falling back to the radio image
        if (jsonObj != null) {
            try {
                String mLargeAlbumUrl = jsonObj.getJSONArray("results").getJSONObject(0).getString("artworkUrl100");
                // Asks for the 600-pixel rendition by rewriting the size in the file name, for
                // example ".../100x100bb.jpg" becomes ".../600x600bb.jpg"; a URL in neither form
                // is left unchanged.
                mLargeAlbumUrl = mLargeAlbumUrl.replaceAll("100x100-75.jpg", "600x600-75.jpg").replaceAll("100x100bb.jpg", "600x600bb.jpg");
                Log.d("Album Cover Url:", mLargeAlbumUrl);
                URL url = new URL(mLargeAlbumUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                mLargeAlbum = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                Log.d("Large Cover Finish:", mLargeAlbumUrl);
            } catch (Exception e) {
                e.printStackTrace();
                mLargeAlbum=null;

            }
            // Covers both a caught exception and decodeStream returning null for data it cannot
            // decode.
            if (mLargeAlbum==null){
                mLargeAlbum=getImageFromXml(radioHttpImageUrl);
            }
        }else {mLargeAlbum=getImageFromXml(radioHttpImageUrl);}

        return mLargeAlbum;

    }

    /**
     * Downloads and decodes the image at the given URL; returns null on an I/O failure, and
     * decodeStream may also yield null for undecodable data.
     */
    private Bitmap getImageFromXml(String MIradioImageUrlHttps) {
        try {
            URL url = new URL(MIradioImageUrlHttps);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            mLargeAlbum = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return mLargeAlbum;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // Runs on the UI thread, so the listener may touch views; it must handle a null bitmap.
        listener.onSuccess(bmp);
    }

    /**
     * Reads the whole response as UTF-8 and parses it as a single JSON object; any URL, network or
     * parse error is logged and yields null.
     */
    private JSONObject query() {
        try {
            URL getRequest = new URL(itunesUri);
            // Send GET
            HttpURLConnection urlConnection = (HttpURLConnection) getRequest.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            // Read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            // Parse
            JSONObject obj = new JSONObject(out.toString());
            in.close();
            return obj;
        } catch (MalformedURLException e) {
            Log.d("MIItunesScraper", "MalformedURLException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("MIItunesScraper", "IOException");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.d("MIItunesScraper", "JSONException");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Callback interface which return the image is downloaded or not using itunes api
     */
    public interface ItuneCover {
        void onSuccess(Bitmap bitmap);
    }

    /**
     * Built once in the constructor from the encoded track title and read by query() and
     * getSearchUri().
     */
    private final String itunesUri;

    /**
     * Gets the site specific search uri. This does some weird operation with
     * URL and URI class :( Is not nice, but works.
     */
    private URI getSearchUri(String query, String fixedQuery) {

        // Splits itunesUri into protocol, host, path and query, then rebuilds it with the
        // multi-argument URI constructor, which quotes characters that are illegal in a URI;
        // returns null if either parse step throws.
        URI uri = null;

        try {
            // dissasemble uri to fix format
            URL url = new URL(itunesUri);
            uri = new URI(url.getProtocol(),
                    url.getHost(),
                    url.getPath(),
                    url.getQuery(),
                    null);
            System.out.println("URI " + uri.toString() + " is OK");
        } catch (MalformedURLException e) {
            System.out.println("URL " + itunesUri + " is a malformed URL");
        } catch (URISyntaxException e) {
            System.out.println("URI " + itunesUri + " is a malformed URL");
        }

        return uri;
    }
}
