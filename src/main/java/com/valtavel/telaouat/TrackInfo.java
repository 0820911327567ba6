package com.valtavel.telaouat;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
