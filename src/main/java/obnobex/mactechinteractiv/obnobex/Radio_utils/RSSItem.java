/*
 * Holds one station's parsed fields as plain strings, serialisable along with the feed. Only the
 * stream URL can change after construction, through setRadioStreamUrl.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import java.io.Serializable;

/**
 * One station of the feed: name, stream URL and image URLs.
 */
public class RSSItem implements Serializable {
    private final String name;
    private String streamUrl;
    private final String logoUrl;
    private final String thumbnailUrl;
    private final String httpImageUrl;

    /**
     * DOMParser passes the title, stream, logo, thumbnail and image children in this order; absent
     * tags arrive as empty strings, not null.
     */
    public RSSItem(String name, String streamUrl, String logoUrl, String thumbnailUrl, String httpImageUrl) {
        this.name = name;
        this.streamUrl = streamUrl;
        this.logoUrl = logoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.httpImageUrl = httpImageUrl;
    }

    public String getRadioName() {
        return name;
    }

    public String getRadioStreamUrl() {
        return streamUrl;
    }

    public void setRadioStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getRadioLogoUrl() {
        return logoUrl;
    }

    public String getRadioThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getRadioHttpImageUrl() {
        return httpImageUrl;
    }
}
