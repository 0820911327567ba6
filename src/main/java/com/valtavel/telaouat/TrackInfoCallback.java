/*
 * Callback that receives a track's loaded tags as a TrackInfo.
 */
package com.valtavel.telaouat;

public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
