/*
 * Opens a media retriever on one URI, choosing the data source by its scheme, and hands it to the
 * inherited readFileMetadata for the result. Empty input, a cancel after opening, or a runtime
 * failure each give the shared empty result. The retriever is released in every case.
 */
package com.valtavel.telaouat;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the genre and bitrate of a remote (http/https) or local file by its URI.
 */
public class FileMetadataTask extends BaseMetadataTask<String> {

    public FileMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) {
        // Only the first URI is used; a missing, null or empty one returns before any retriever is
        // made.
        if (uris == null || uris.length == 0 || uris[0] == null || uris[0].length() == 0) {
            return PlaylistResult.empty();
        }
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "Mozilla/5.0");
                retriever.setDataSource(uri, headers);
            } else if (lower.startsWith("file:")) {
                // A file: URI is reduced to its plain path, since setDataSource(String) takes a
                // path.
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            if (isCancelled()) {
                return PlaylistResult.empty();
            }
            return readFileMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException / RuntimeException for unreadable
            // sources.
            return PlaylistResult.empty();
        } finally {
            // Wrapped so that a failure in release cannot replace the result or exception already
            // leaving the method.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
