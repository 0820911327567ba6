package com.valtavel.telaouat;

/**
 * Receives the result of a metadata task on the main thread.
 */
public interface MetadataCallback {
    void onMetadataLoaded(PlaylistResult result);
}
