/*
 * Fetches the feed URL and parses it with the platform DOM builder. Each item element becomes an
 * RSSItem built from its title, stream, logo, thumbnail and image children, in that constructor
 * order.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Downloads the station feed and reads one RSSItem per item element. Errors are logged and leave
 * the feed with the items read so far; a missing child element reads as an empty string.
 */
public class DOMParser {

    public RSSFeed parseXml(String xml) {
        RSSFeed feed = new RSSFeed();
        // try-with-resources closes the download stream on every path, parse failures included.
        try (InputStream in = new URL(xml).openStream()) {
            // getElementsByTagName searches the whole tree, so item elements count at any depth.
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                feed.addItem(new RSSItem(text(e, "title"), text(e, "stream"), text(e, "logo"),
                        text(e, "thumbnail"), text(e, "image")));
            }
        } catch (Exception e) {
            Log.e("DOMParser", "parseXml " + xml, e);
        }
        return feed;
    }

    private static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        // Only the first match counts, at any depth under the item, and surrounding whitespace is
        // trimmed; for example <title> Rock </title> gives "Rock".
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
