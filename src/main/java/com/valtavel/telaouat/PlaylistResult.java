package com.valtavel.telaouat;

/**
 * What a metadata task found about a track: for a live stream, the figures of its host's status
 * page; for a file, its genre and bitrate. Counts and the bitrate (in kbps) are 0 when unknown.
 */
public class PlaylistResult {
    private static final PlaylistResult EMPTY = new PlaylistResult("", 0, 0, 0, 0, 0, 0);

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String genre;

    public PlaylistResult(String genre, int online, int currentListeners, int uniqueListeners,
                          int peakListeners, int maxListeners, int bitrate) {
        this.genre = genre != null ? genre.trim() : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The one shared result that stands for "nothing known"; callers compare against it by
     * identity.
     */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when unknown.
     */
    public String getGenre() {
        return genre;
    }
}
