package com.valtavel.telaouat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's metadata. The result goes to the callback on the main thread;
 * a cancelled task delivers nothing.
 */
public abstract class BaseMetadataTask<Params> extends AsyncTask<Params, Void, PlaylistResult> {
    private final MetadataCallback callback;

    protected BaseMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (callback != null && !isCancelled()) {
            callback.onMetadataLoaded(result != null ? result : PlaylistResult.empty());
        }
    }

    /**
     * Reads genre and bitrate from a retriever whose data source is set. With neither known, the
     * result is PlaylistResult.empty().
     */
    static PlaylistResult readFileMetadata(MediaMetadataRetriever retriever) {
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String bitrateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        int bitrate = 0;
        if (bitrateText != null) {
            try {
                // The retriever gives bits per second; the result holds kbps.
                bitrate = (int) Math.round(Long.parseLong(bitrateText.trim()) / 1000.0);
            } catch (NumberFormatException e) {
                bitrate = 0;
            }
        }
        if ((genre == null || genre.trim().length() == 0) && bitrate <= 0) {
            return PlaylistResult.empty();
        }
        return new PlaylistResult(genre, 0, 0, 0, 0, 0, Math.max(bitrate, 0));
    }
}
