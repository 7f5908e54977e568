/*
 * Reads the whole response body of url into memory in 8 KB chunks, decodes it as UTF-8 and parses
 * it as one JSON object. Network and parse errors reach the caller as IOException or
 * JSONException.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a URL and parses its UTF-8 body as a JSON object.
 */
public class JsonParser {

    public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            // The body must be a JSON object; a top-level array or an empty body throws
            // JSONException.
            return new JSONObject(out.toString("UTF-8"));
        }
    }
}
