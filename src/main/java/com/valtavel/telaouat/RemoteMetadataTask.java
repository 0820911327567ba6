package com.valtavel.telaouat;

/**
 * Holds the callback of a remote playlist lookup.
 */
final class RemoteMetadataTask {
    private RemoteMetadataTask() {
    }

    interface TaskCallback {
        void onPlaylistResult(PlaylistResult result);

        void onPlaylistError(String source, int code);
    }
}
