// Stand-in for androidx.media3 (not served here): a track's format as the HLS playlist names it.
package androidx.media3.common;

public final class Format {
    /** MIME type, for example video/avc; width and height are -1 when not known. */
    public final String sampleMimeType;
    public final int width;
    public final int height;

    public Format(String sampleMimeType, int width, int height) {
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
    }
}
