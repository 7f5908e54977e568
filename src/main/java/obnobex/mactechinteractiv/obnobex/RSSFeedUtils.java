/*
 * Keeps one process-wide holder, created eagerly when the class loads. setRssFeedArrayList
 * replaces its list field wholesale.
 */
package obnobex.mactechinteractiv.obnobex;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;

/**
 * Holds the latest station list.
 */
public class RSSFeedUtils {
    private static final RSSFeedUtils INSTANCE = new RSSFeedUtils();
    private ArrayList<RSSItem> rssFeedArrayList;

    public static RSSFeedUtils getInstance() {
        return INSTANCE;
    }

    public void setRssFeedArrayList(ArrayList<RSSItem> list) {
        // Stores the caller's list object itself, so later changes to that list show through here.
        rssFeedArrayList = list;
    }
}
