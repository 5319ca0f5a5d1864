// Stand-in for androidx.media3 (not served here): an HLS player that loads playlists and segments
// for real over HTTP and keeps the position with the clock (SystemClock). No video or sound is
// decoded or drawn; the device's decoders only say which tracks are supported.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class ExoPlayer {
    /** Segments are loaded up to this far ahead of the position. */
    private static final long BUFFER_MS = 50000;

    public static final class Builder {
        private final DefaultRenderersFactory renderers;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            renderers = renderersFactory;
        }

        public ExoPlayer build() {
            return new ExoPlayer(renderers);
        }
    }

    /** A segment on the stream's time line, in ms from the first segment seen. */
    private static final class Segment {
        String uri;
        long start;
        long end;
        boolean loaded;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final DefaultRenderersFactory renderers;
    private final List<Player.Listener> listeners = new ArrayList<>();
    /** By media sequence number. */
    private final TreeMap<Long, Segment> segments = new TreeMap<>();
    private final Runnable tick = this::update;

    private HlsMediaSource source;
    /** The media playlist played: the source itself, or the variant picked from it. */
    private String media;
    private VideoSize size = VideoSize.UNKNOWN;
    /** Bumped by prepare, errors and release, so that loads of an earlier run are dropped. */
    private volatile int run;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private boolean loading;
    private boolean firstFrame;
    /** True once a media playlist gives the window. */
    private boolean windowed;
    private long windowStart;
    private long windowEnd;
    private long targetMs;
    private boolean ended;
    /** Position on the stream's time line at clock time at; TIME_UNSET is the default position. */
    private long position = C.TIME_UNSET;
    private long at;

    private ExoPlayer(DefaultRenderersFactory renderers) {
        this.renderers = renderers;
    }

    /** No sound is played here. */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) { }

    /** No video is drawn here. */
    public void setVideoSurfaceView(SurfaceView view) { }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    public void setMediaSource(HlsMediaSource mediaSource) {
        source = mediaSource;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) return;
        settle();
        playWhenReady = play;
        tell(l -> l.onPlayWhenReadyChanged(play, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        update();
    }

    public boolean isPlaying() {
        return state == Player.STATE_READY && playWhenReady;
    }

    public long getCurrentPosition() {
        return windowed ? Math.max(0, now() - windowStart) : 0;
    }

    public long getDuration() {
        return windowed ? windowEnd - windowStart : C.TIME_UNSET;
    }

    public boolean isCurrentMediaItemSeekable() {
        return windowed && windowEnd > windowStart;
    }

    public Timeline getCurrentTimeline() {
        return new Timeline(windowed, edge());
    }

    public int getCurrentMediaItemIndex() {
        return 0;
    }

    /** Clamped into the window. */
    public void seekTo(long positionMs) {
        position = windowStart + Math.max(0, Math.min(positionMs, windowEnd - windowStart));
        at = SystemClock.elapsedRealtime();
        update();
    }

    public void seekToDefaultPosition() {
        position = C.TIME_UNSET;
        update();
    }

    /** Loads the playlist on a background thread; listeners hear of it on the main looper. */
    public void prepare() {
        if (released || source == null || state != Player.STATE_IDLE) return;
        final int r = ++run;
        windowed = false;
        loading = false;
        firstFrame = false;
        setState(Player.STATE_BUFFERING);
        io.execute(() -> {
            if (r != run) return;
            try {
                HlsMediaSource.Playlist list = source.load(source.uri);
                List<HlsMediaSource.Variant> variants = list.variants;
                if (variants.isEmpty()) {
                    HlsMediaSource.Variant only = new HlsMediaSource.Variant();
                    only.uri = source.uri;
                    variants = Collections.singletonList(only);
                }
                List<Format> video = new ArrayList<>();
                List<Integer> videoSupport = new ArrayList<>();
                Format audio = null;
                HlsMediaSource.Variant pick = variants.get(0);
                int pickSupport = -1;
                for (HlsMediaSource.Variant v : variants) {
                    // A playlist that names no codecs is taken as H.264 video with AAC sound.
                    for (String codec : (v.codecs == null ? "avc1,mp4a" : v.codecs).split(",")) {
                        String mime = mime(codec.trim());
                        if (mime == null) continue;
                        if (mime.startsWith("audio/")) {
                            if (audio == null) audio = new Format(mime, -1, -1);
                            continue;
                        }
                        int support = renderers.support(mime, v.width, v.height);
                        video.add(new Format(mime, v.width, v.height));
                        videoSupport.add(support);
                        // The best-supported variant plays, the highest bandwidth among equals.
                        if (support > pickSupport
                                || support == pickSupport && v.bandwidth > pick.bandwidth) {
                            pick = v;
                            pickSupport = support;
                        }
                    }
                }
                List<Tracks.Group> groups = new ArrayList<>();
                if (!video.isEmpty()) {
                    int[] support = new int[video.size()];
                    for (int i = 0; i < support.length; i++) support[i] = videoSupport.get(i);
                    groups.add(new Tracks.Group(C.TRACK_TYPE_VIDEO, video.toArray(new Format[0]), support));
                }
                if (audio != null) {
                    groups.add(new Tracks.Group(C.TRACK_TYPE_AUDIO, new Format[] {audio},
                            new int[] {renderers.support(audio.sampleMimeType, -1, -1)}));
                }
                Tracks tracks = new Tracks(groups);
                if (!list.variants.isEmpty()) list = source.load(pick.uri);
                VideoSize vs = pick.width > 0 ? new VideoSize(pick.width, pick.height) : VideoSize.UNKNOWN;
                String url = pick.uri;
                HlsMediaSource.Playlist first = list;
                post(r, () -> {
                    media = url;
                    size = vs;
                    tell(l -> l.onTracksChanged(tracks));
                    if (r == run) apply(r, first);
                });
            } catch (PlaybackException e) {
                post(r, () -> fail(e));
            }
        });
    }

    /** Stops every load and callback. */
    public void release() {
        released = true;
        run++;
        main.removeCallbacks(tick);
        io.shutdownNow();
        listeners.clear();
        state = Player.STATE_IDLE;
    }

    private static String mime(String codec) {
        if (codec.startsWith("avc")) return "video/avc";
        if (codec.startsWith("hvc1") || codec.startsWith("hev1")) return "video/hevc";
        if (codec.startsWith("mp4a")) return "audio/mp4a-latm";
        if (codec.startsWith("ac-3")) return "audio/ac3";
        if (codec.startsWith("ec-3")) return "audio/eac3";
        return null;
    }

    /** Runs job on the main looper unless the run it belongs to is over. */
    private void post(int r, Runnable job) {
        main.post(() -> {
            if (r == run && !released) job.run();
        });
    }

    /** A listener removed meanwhile, even by an earlier listener, hears nothing more. */
    private void tell(Consumer<Player.Listener> call) {
        for (Player.Listener l : new ArrayList<>(listeners)) {
            if (listeners.contains(l)) call.accept(l);
        }
    }

    /** The live edge: three target durations before the end, or the start when the list ended. */
    private long edge() {
        return !windowed || ended ? 0 : Math.max(0, windowEnd - windowStart - 3 * targetMs);
    }

    private long now() {
        if (!windowed) return position;
        if (position == C.TIME_UNSET) return windowStart + edge();
        if (!isPlaying()) return position;
        return Math.min(position + SystemClock.elapsedRealtime() - at, buffered(position));
    }

    /** Takes the position at this moment, before what moves it changes. */
    private void settle() {
        position = now();
        at = SystemClock.elapsedRealtime();
    }

    /** The end of the loaded segments that run on from p. */
    private long buffered(long p) {
        long end = p;
        for (Segment s : segments.values()) {
            if (s.loaded && s.start <= end && s.end > end) end = s.end;
        }
        return end;
    }

    private void setState(int s) {
        if (s == state) return;
        settle();
        state = s;
        tell(l -> l.onPlaybackStateChanged(s));
    }

    /** Places a (re)loaded media playlist on the time line by its sequence numbers. */
    private void apply(int r, HlsMediaSource.Playlist list) {
        settle();
        targetMs = list.targetMs;
        ended = list.ended;
        if (!list.segments.isEmpty()) {
            long seq = list.firstSequence;
            Segment known = segments.get(seq);
            Map.Entry<Long, Segment> last = segments.lastEntry();
            long start = known != null ? known.start : last == null ? 0
                    : Math.max(0, last.getValue().end + (seq - last.getKey() - 1) * targetMs);
            windowStart = start;
            for (HlsMediaSource.Segment s : list.segments) {
                Segment g = segments.get(seq);
                if (g == null) {
                    g = new Segment();
                    g.uri = s.uri;
                    g.start = start;
                    g.end = start + s.durationMs;
                    segments.put(seq, g);
                }
                start = g.end;
                seq++;
            }
            windowEnd = start;
            windowed = true;
            if (position == C.TIME_UNSET) settle();
        }
        if (!ended) main.postDelayed(() -> reload(r), targetMs);
        update();
    }

    private void reload(int r) {
        if (r != run || released) return;
        io.execute(() -> {
            if (r != run) return;
            try {
                HlsMediaSource.Playlist list = source.load(media);
                post(r, () -> apply(r, list));
            } catch (PlaybackException e) {
                post(r, () -> fail(e));
            }
        });
    }

    /** Fetches the segment that holds the time from. */
    private void load(long from) {
        for (Segment s : segments.values()) {
            if (s.start > from || s.end <= from) continue;
            int r = run;
            loading = true;
            io.execute(() -> {
                if (r != run) return;
                try {
                    source.fetch(s.uri);
                    post(r, () -> {
                        settle();
                        loading = false;
                        s.loaded = true;
                        update();
                    });
                } catch (PlaybackException e) {
                    post(r, () -> fail(e));
                }
            });
            return;
        }
    }

    /** Moves the state on from the position, the loaded segments and the window. */
    private void update() {
        main.removeCallbacks(tick);
        if (state == Player.STATE_IDLE || !windowed) return;
        settle();
        long p = position;
        long end = buffered(p);
        // The position's segments have left the live playlist.
        if (p < windowStart) {
            fail(new PlaybackException("Behind live window", null,
                    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
            return;
        }
        if (!loading && end < windowEnd && end < p + BUFFER_MS) load(end);
        if (ended && p >= windowEnd) {
            setState(Player.STATE_ENDED);
        } else if (end <= p) {
            setState(Player.STATE_BUFFERING);
        } else {
            setState(Player.STATE_READY);
            if (!firstFrame && state == Player.STATE_READY) {
                firstFrame = true;
                if (size.width > 0) tell(l -> l.onVideoSizeChanged(size));
                tell(Player.Listener::onRenderedFirstFrame);
            }
            if (isPlaying()) main.postDelayed(tick, Math.min(end - p, 1000));
        }
    }

    private void fail(PlaybackException error) {
        run++;
        loading = false;
        main.removeCallbacks(tick);
        setState(Player.STATE_IDLE);
        tell(l -> l.onPlayerError(error));
    }
}
