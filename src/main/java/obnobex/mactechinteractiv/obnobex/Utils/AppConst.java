/*
 * Keeps one static RSSFeed reference, shared across screens and null until something assigns it.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSFeed;

/**
 * Shared state: the feed loaded by the splash screen.
 */
public class AppConst {
    public static RSSFeed RSS_FEED;
}
