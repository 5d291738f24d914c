// Stand-in for the repackaged EasyPhotos photo entry: a taken picture's (or clip's) file and facts.
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.models.album.entity;

public class Photo {
    public final String name;
    public final String path;
    /** When the file was last written, in seconds. */
    public final long time;
    public final int width;
    public final int height;
    public final long size;
    /** A clip's length in milliseconds; 0 for a picture. */
    public final long duration;
    /** The file's MIME type. */
    public final String type;

    public Photo(String name, String path, long time, int width, int height, long size, long duration, String type) {
        this.name = name;
        this.path = path;
        this.time = time;
        this.width = width;
        this.height = height;
        this.size = size;
        this.duration = duration;
        this.type = type;
    }
}
