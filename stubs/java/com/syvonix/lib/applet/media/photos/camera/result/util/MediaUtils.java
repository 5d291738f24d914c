// Stand-in for the repackaged EasyPhotos media helper: a clip's length as the device's media retriever reads it.
package com.syvonix.lib.applet.media.photos.camera.result.util;

import android.media.MediaMetadataRetriever;

public class MediaUtils {

    /** The length of the clip at [path] in milliseconds; 0 for a file that is no clip (a picture). */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
