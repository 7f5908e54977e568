/*
 * Wraps an ArrayList of stations in feed order. getRssItems returns that live list, so changes
 * made through it change the feed. getItem throws for an index outside 0..getItemCount()-1.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The list of stations read from the feed.
 */
public class RSSFeed implements Serializable {
    private final ArrayList<RSSItem> items = new ArrayList<>();

    public void addItem(RSSItem item) {
        items.add(item);
    }

    public RSSItem getItem(int index) {
        return items.get(index);
    }

    public int getItemCount() {
        return items.size();
    }

    public ArrayList<RSSItem> getRssItems() {
        return items;
    }
}
