/*
 * Reads one packaged track's metadata in the background and passes the ready retriever to
 * readFileMetadata. A missing descriptor, a cancelled task or a runtime failure of the retriever
 * each give PlaylistResult.empty(). The finally block frees the retriever and the descriptor on
 * every path.
 */
package com.valtavel.telaouat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the genre and bitrate of a packaged track through its asset file descriptor, which it
 * closes when done.
 */
public class AssetMetadataTask extends BaseMetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected PlaylistResult doInBackground(AssetFileDescriptor... descriptors) {
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return PlaylistResult.empty();
        }
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the file the
            // descriptor opens.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            // A task cancelled while the source was being set returns empty instead of reading.
            if (isCancelled()) {
                return PlaylistResult.empty();
            }
            return readFileMetadata(retriever);
        } catch (RuntimeException e) {
            return PlaylistResult.empty();
        } finally {
            // Each close has its own try, so a failed release still lets the descriptor close.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to do
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
