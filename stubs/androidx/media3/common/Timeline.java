// Stand-in for androidx.media3 (not served here): one window, the live playlist's span.
package androidx.media3.common;

public final class Timeline {
    public static final Timeline EMPTY = new Timeline(false, 0);

    private final boolean hasWindow;
    private final long defaultPositionMs;

    public Timeline(boolean hasWindow, long defaultPositionMs) {
        this.hasWindow = hasWindow;
        this.defaultPositionMs = defaultPositionMs;
    }

    public boolean isEmpty() {
        return !hasWindow;
    }

    public Window getWindow(int windowIndex, Window window) {
        window.defaultPositionMs = defaultPositionMs;
        return window;
    }

    public static final class Window {
        private long defaultPositionMs;

        /** Where playback starts in the window: the live edge of a live stream. */
        public long getDefaultPositionMs() {
            return defaultPositionMs;
        }
    }
}
