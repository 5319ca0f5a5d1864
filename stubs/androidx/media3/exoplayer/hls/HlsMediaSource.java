// Stand-in for androidx.media3 (not served here): loads and parses HLS playlists and segments.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource {
    public final String uri;
    private final DefaultHttpDataSource.Factory http;

    private HlsMediaSource(DefaultHttpDataSource.Factory http, String uri) {
        this.http = http;
        this.uri = uri;
    }

    public static final class Factory {
        private final DefaultHttpDataSource.Factory http;

        public Factory(DefaultHttpDataSource.Factory http) {
            this.http = http;
        }

        public HlsMediaSource createMediaSource(MediaItem item) {
            return new HlsMediaSource(http, item.uri);
        }
    }

    /** A #EXT-X-STREAM-INF entry; width and height are -1 and codecs null when not given. */
    public static final class Variant {
        public String uri;
        public String codecs;
        public long bandwidth;
        public int width = -1;
        public int height = -1;
    }

    public static final class Segment {
        public String uri;
        public long durationMs;
    }

    /** A master playlist has variants; a media playlist has segments. */
    public static final class Playlist {
        public final List<Variant> variants = new ArrayList<>();
        public final List<Segment> segments = new ArrayList<>();
        public long firstSequence;
        public long targetMs;
        public boolean ended;
    }

    /** Fetches a segment; its bytes go to no decoder here. */
    public void fetch(String url) throws PlaybackException {
        http.read(url);
    }

    public Playlist load(String url) throws PlaybackException {
        String[] lines = new String(http.read(url), StandardCharsets.UTF_8).split("\r?\n");
        if (!lines[0].replace("\uFEFF", "").trim().startsWith("#EXTM3U")) throw malformed(url);
        Playlist list = new Playlist();
        String streamInf = null;
        long duration = -1;
        try {
            // Only the stream-inf, target-duration, media-sequence, EXTINF and end-list tags are
            // read here. Any other tag is skipped, so keys, byte ranges, discontinuities and
            // #EXT-X-MEDIA alternate renditions are lost, unlike in the library's playlist parser,
            // which reads them.
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    streamInf = line;
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    list.targetMs = Long.parseLong(value(line)) * 1000;
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    list.firstSequence = Long.parseLong(value(line));
                } else if (line.startsWith("#EXTINF:")) {
                    duration = Math.round(Double.parseDouble(value(line).split(",")[0]) * 1000);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    list.ended = true;
                } else if (!line.startsWith("#")) {
                    String at = new URL(new URL(url), line).toString();
                    if (streamInf != null) {
                        Variant v = new Variant();
                        v.uri = at;
                        String bandwidth = attribute(streamInf, "BANDWIDTH");
                        if (bandwidth != null) v.bandwidth = Long.parseLong(bandwidth);
                        String resolution = attribute(streamInf, "RESOLUTION");
                        if (resolution != null) {
                            String[] wh = resolution.split("x");
                            v.width = Integer.parseInt(wh[0]);
                            v.height = Integer.parseInt(wh[1]);
                        }
                        v.codecs = attribute(streamInf, "CODECS");
                        list.variants.add(v);
                        streamInf = null;
                    } else if (duration >= 0) {
                        Segment s = new Segment();
                        s.uri = at;
                        s.durationMs = duration;
                        list.segments.add(s);
                        duration = -1;
                    }
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | MalformedURLException e) {
            throw malformed(url);
        }
        // A media playlist must give its target duration (RFC 8216, 4.3.3.1).
        if (list.variants.isEmpty() && list.targetMs <= 0) throw malformed(url);
        return list;
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)").matcher(line);
        return m.find() ? m.group(1).replace("\"", "") : null;
    }

    private static PlaybackException malformed(String url) {
        return new PlaybackException("Malformed playlist " + url, null,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
    }
}
