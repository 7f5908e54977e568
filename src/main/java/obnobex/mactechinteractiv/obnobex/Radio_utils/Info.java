package obnobex.mactechinteractiv.obnobex.Radio_utils;

/**
 * Static station settings read across the app. For example, VideoActivity plays StationURL2 as an
 * HLS playlist. The empty fields are left blank.
 */
public class Info {
    public static String StationName="Demo Station";//Enter your station name here
    public static String StationURL="";//Enter your station streaming URL
    public static String StationURL2 ="https://stream.example/DemoTV/livestream/playlist.m3u8";//Enter your station video streaming URL
    public static String WebviewURL="";//Enter your webview URL
    public static String GooglePlayURL="";//Enter your Google play URL
    public static String EmailId="";//Enter you email id
    public static String EmailSubject="";//Enter email subject
    public static String metaDataNoti="";//Enter your api URL
    public static String MobileNo="+39";//Enter your mobile number with country code
}
