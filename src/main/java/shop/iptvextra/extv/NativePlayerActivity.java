/*
 * Plays one HLS live channel full-screen from the URL in the launching intent, builds its overlay
 * controls in code, and hands the caller a result intent with a key code or failure reason, plus
 * any favorite or landscape changes. onStart opens an ExoPlayer, and a once-per-second watchdog on
 * the main-thread handler checks whether the position advances. Stalls, ended streams and player
 * errors go through retry, which reopens after a delay until a try budget runs out and then
 * reports failure. The done flag makes leaving one-shot and stops reopens and the watchdog. onStop
 * clears every posted callback and releases the player, and onStart re-arms them.
 */
package shop.iptvextra.extv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.util.Locale;

/**
 * Registers itself as listener on each player created in open and unregisters in release, so
 * callbacks only come from the current instance.
 */
public class NativePlayerActivity extends Activity implements Player.Listener {
    /**
     * Delay before the overlay hides; re-armed by show(true) and by each key press while a control
     * has focus.
     */
    private static final int HIDE_MS = 4500;

    /**
     * Cached probe result; null means not probed yet, and access goes through the synchronized
     * canHevc.
     */
    private static Boolean hevc;

    // true si hay un decodificador HEVC por hardware que admite 1080p
    static synchronized boolean canHevc() {
        // After the first call the cached answer is returned without enumerating codecs again.
        if (hevc != null) return hevc;
        // Set to false before probing, so an exception while listing codecs leaves a cached false
        // and the probe is not repeated.
        hevc = false;
        try {
            for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (codec.isEncoder()) continue;
                String name = codec.getName().toLowerCase(Locale.ROOT);
                // On API 29+ the platform flag decides; earlier, codecs whose names match the
                // listed software prefixes or contain ".sw." are excluded.
                boolean real = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? codec.isHardwareAccelerated()
                        : !name.startsWith("omx.google.")
                                && !name.startsWith("c2.android.")
                                && !name.contains(".sw.");
                if (!real) continue;
                // Any single hardware decoder listing video/hevc with 1920x1080 support makes the
                // result true; later codecs cannot turn it back to false.
                for (String type : codec.getSupportedTypes()) {
                    if (!"video/hevc".equalsIgnoreCase(type)) continue;
                    MediaCodecInfo.VideoCapabilities v = codec
                            .getCapabilitiesForType(type).getVideoCapabilities();
                    if (v != null && v.isSizeSupported(1920, 1080)) hevc = true;
                }
            }
        } catch (Exception ignored) { }
        return hevc;
    }
    /**
     * Main-looper handler, so hide, noteOff, reopen, watch and the posted fit all run on the UI
     * thread and can touch views and the player without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SurfaceView surface;
    private FrameLayout root;
    private ProgressBar spin;
    private LinearLayout top;
    private LinearLayout bottom;
    private LinearLayout row;

    private TextView live;

    private TextView note;

    private IconButton play;
    private IconButton full;
    private IconButton star;

    /**
     * Set only when the user toggles favorite or landscape here; result() adds those extras only
     * when the matching flag is set.
     */
    private boolean favTouched;
    private boolean landTouched;

    private ExoPlayer player;
    /**
     * Starts as UNKNOWN with zero dimensions, so fit skips resizing the surface until
     * onVideoSizeChanged supplies a real size.
     */
    private VideoSize size = VideoSize.UNKNOWN;
    private String url;

    private boolean shown;
    /**
     * True once the first frame renders after onStart; it persists across retries and changes the
     * watchdog threshold, retry budget, seeking and Back behavior.
     */
    private boolean started;
    /**
     * Wall-clock time of the last observed progress or of a reset (open, retry, seek, go live);
     * the watchdog measures stalls from it.
     */
    private long lastMove;
    /**
     * Set once by leave or failed; guards against a second result and stops reopen and the
     * watchdog.
     */
    private boolean done;

    /**
     * Start of the current stretch of uninterrupted progress, or 0 when playback is not advancing.
     */
    private long healthySince;
    private boolean zap;
    private boolean phone;
    private boolean land;
    /**
     * -1 means no favorite button; otherwise 1 is favorite and 0 is not.
     */
    private int fav = -1;

    /**
     * Skipped while paused, so a paused channel keeps its controls on screen.
     */
    private final Runnable hide = new Runnable() {
        @Override public void run() {
            // nunca ocultar con el canal en pausa
            if (player == null || player.getPlayWhenReady()) show(false);
        }
    };

    private final Runnable noteOff = new Runnable() {
        @Override public void run() { note.setVisibility(View.GONE); }
    };

    /**
     * Checks done because it runs 1.5 s after retry posted it.
     */
    private final Runnable reopen = new Runnable() {
        @Override public void run() { if (!done) open(); }
    };

    /**
     * Number of retry calls since onStart, or since 30 s of healthy playback reset it.
     */
    private int tries;

    /**
     * Example: after the first frame, playing with a frozen position, lastMove stops updating and
     * 12 s later retry runs; before the first frame the allowance is 20 s. A pause counts as
     * movement, so it never triggers a retry.
     */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (done) return;
            long now = System.currentTimeMillis();
            if (player != null) {
                long pos = player.getCurrentPosition();
                if (!player.getPlayWhenReady()) {
                    lastMove = now;
                } else if (player.isPlaying() && pos != lastPos) {
                    lastMove = now;
                    if (healthySince == 0) healthySince = now;
                    // After more than 30 s of steady progress the try budget is refilled, so an
                    // old stall does not count against a later one.
                    if (now - healthySince > 30000) tries = 0;
                } else {
                    // Buffering or a frozen position breaks the healthy streak.
                    healthySince = 0;
                }
                lastPos = pos;
                if (now - lastMove > (started ? 12000 : 20000)) retry("net");
            }
            // Reschedules itself every second until done; onStop removes it and onStart posts it
            // again.
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * -1 makes the first tick after open treat any real position as a change.
     */
    private long lastPos = -1;

    /**
     * Converts dp to pixels with rounding; with density 2.0, dp(44) gives 88.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Makes a square button of size dp with 5 dp side margins and appends it, so call order sets
     * left-to-right order in the bar.
     */
    private IconButton button(LinearLayout into, int icon, String description, int size,
            View.OnClickListener click) {
        IconButton b = new IconButton(this, icon, description);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(size), dp(size));
        lp.setMargins(dp(5), 0, dp(5), 0);
        b.setOnClickListener(click);
        into.addView(b, lp);
        return b;
    }

    /**
     * Vertical scrim from mostly opaque black to transparent; the orientation sets which edge is
     * dark.
     */
    private static GradientDrawable shade(GradientDrawable.Orientation to) {
        return new GradientDrawable(to, new int[] {0xCC000000, 0x00000000});
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the display awake while the player is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Lets video extend into the display cutout area on API 28+.
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        Intent in = getIntent();
        url = in.getStringExtra("url");
        fav = in.getIntExtra("fav", -1);
        zap = in.getBooleanExtra("zap", false);
        phone = in.getBooleanExtra("phone", false);
        land = in.getBooleanExtra("land", false);
        // On recreation, the saved choices override the intent extras so a toggle made here is not
        // lost.
        if (bundle != null) {
            // al recrear, lo ya decidido manda sobre el extra
            fav = bundle.getInt("fav", fav);
            land = bundle.getBoolean("land", land);
            favTouched = bundle.getBoolean("favTouched");
            landTouched = bundle.getBoolean("landTouched");
        }
        // Only phone launches lock orientation; elsewhere land is kept for the result but never
        // applied.
        if (phone) turn();
        String title = in.getStringExtra("title");

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // Focusable so show(false) can move focus to root, which dispatchKeyEvent uses to route
        // D-pad keys to seeking and channel changes.
        root.setFocusable(true);

        // Centered; fit shrinks its layout params to letterbox the video.
        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        spin = new ProgressBar(this);
        root.addView(spin, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(24), dp(18), dp(24), dp(30));
        top.setBackground(shade(GradientDrawable.Orientation.TOP_BOTTOM));

        button(top, IconButton.BACK, "Volver", 44, new View.OnClickListener() {
            @Override public void onClick(View v) { leave(27); }
        });

        TextView heading = new TextView(this);
        heading.setText(title == null ? "" : title);
        heading.setTextColor(0xFFFFFFFF);
        heading.setTextSize(18);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setPadding(dp(10), 0, dp(10), 0);
        top.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The favorite button exists only when the caller passed fav 0 or 1, so toggleFav never
        // starts from -1.
        if (fav >= 0) {
            star = button(top, IconButton.STAR, "Favoritos", 44, new View.OnClickListener() {
                @Override public void onClick(View v) { toggleFav(); }
            });
        }

        root.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(dp(12), dp(30), dp(12), dp(22));
        bottom.setBackground(shade(GradientDrawable.Orientation.BOTTOM_TOP));

        live = new TextView(this);
        live.setText("Volver al directo");
        live.setTextColor(0xFFFFFFFF);
        live.setTextSize(14);
        live.setPadding(dp(14), dp(8), dp(14), dp(8));
        live.setBackgroundColor(0xCCB3261E);
        live.setClickable(true);
        // Hidden until paint finds the player more than 8 s behind the live position.
        live.setVisibility(View.GONE);
        live.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { goLive(); }
        });
        LinearLayout.LayoutParams lpLive = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLive.bottomMargin = dp(12);
        bottom.addView(live, lpLive);

        row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        bottom.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Channel buttons leave with 33 and 34, the same codes as channel keys.
        if (zap) {
            button(row, IconButton.UP, "Canal anterior", 44, new View.OnClickListener() {
                @Override public void onClick(View v) { leave(33); }
            });
        }
        button(row, IconButton.REW, "Atrás 10 segundos", 48, new View.OnClickListener() {
            @Override public void onClick(View v) { jump(-1); }
        });
        // Kept so paint can relabel it and Enter can give it focus.
        play = button(row, IconButton.PAUSE, "Pausa", 58, new View.OnClickListener() {
            @Override public void onClick(View v) { toggle(); }
        });
        button(row, IconButton.FWD, "Adelante 10 segundos", 48, new View.OnClickListener() {
            @Override public void onClick(View v) { jump(1); }
        });
        if (zap) {
            button(row, IconButton.DOWN, "Canal siguiente", 44, new View.OnClickListener() {
                @Override public void onClick(View v) { leave(34); }
            });
        }
        if (phone) {
            // Toggles landscape, re-locks orientation and refreshes labels; landTouched makes
            // result() report the choice.
            full = button(row, IconButton.FULL, "Pantalla completa", 44, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    land = !land;
                    landTouched = true;
                    turn();
                    paint();
                    show(true);
                }
            });
        }

        root.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        note = new TextView(this);
        note.setTextColor(0xFFFFFFFF);
        note.setTextSize(18);
        note.setPadding(dp(18), dp(10), dp(18), dp(10));
        note.setBackgroundColor(0xB3000000);
        note.setVisibility(View.GONE);
        FrameLayout.LayoutParams lpNote = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Placed 92 dp from the top so toasts sit under the top bar.
        lpNote.topMargin = dp(92);
        root.addView(note, lpNote);

        root.setOnClickListener(new View.OnClickListener() {
            // A tap anywhere on the video toggles the overlay.
            @Override public void onClick(View v) { show(!shown); }
        });
        setContentView(root);
        bars();

        // al cambiar el tamaño, reajustar vídeo y mandos
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int ol, int ot, int or, int ob) {
                if (right - left == or - ol && bottom - top == ob - ot) return;
                handler.post(new Runnable() {
                    @Override public void run() { fit(); }
                });
            }
        });

        paint();
        show(true);
        // With no URL the activity finishes after building its views; onStart also returns early,
        // so no player is opened.
        if (url == null) finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("fav", fav);
        bundle.putBoolean("land", land);
        bundle.putBoolean("favTouched", favTouched);
        bundle.putBoolean("landTouched", landTouched);
    }

    private void bars() {
        // Sticky immersive mode hides status and navigation bars while content is laid out under
        // them.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Reapplied on focus regain, since dialogs or system UI can bring the bars back.
        if (focused) bars();
    }

    private void turn() {
        // Landscape follows the sensor between both landscape sides; otherwise the lock is
        // removed.
        setRequestedOrientation(land
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void paint() {
        // A missing player counts as playing, so before open the button reads "Pausa".
        boolean onAir = player == null || player.getPlayWhenReady();
        play.icon(onAir ? IconButton.PAUSE : IconButton.PLAY, onAir ? "Pausa" : "Reproducir");
        if (star != null) {
            star.icon(fav == 1 ? IconButton.STAR_ON : IconButton.STAR,
                    fav == 1 ? "Quitar de Favoritos" : "Añadir a Favoritos");
        }
        if (full != null) {
            full.icon(land ? IconButton.FULL_EXIT : IconButton.FULL,
                    land ? "Salir de pantalla completa" : "Pantalla completa");
        }
        live.setVisibility(behind() ? View.VISIBLE : View.GONE);
    }

    /**
     * Removing any pending hide before reposting keeps one timer; hiding moves focus to root so
     * D-pad keys seek and zap instead of moving between buttons.
     */
    private void show(boolean yes) {
        shown = yes;
        top.setVisibility(yes ? View.VISIBLE : View.GONE);
        bottom.setVisibility(yes ? View.VISIBLE : View.GONE);
        handler.removeCallbacks(hide);
        if (yes) {
            paint();
            handler.postDelayed(hide, HIDE_MS);
        } else {
            root.requestFocus();
        }
    }

    /**
     * Each message restarts the 1.8 s timer, so a quick second message stays its full time.
     */
    private void say(String s) {
        note.setText(s);
        note.setVisibility(View.VISIBLE);
        handler.removeCallbacks(noteOff);
        handler.postDelayed(noteOff, 1800);
    }

    private void fit() {
        int sw = root.getWidth();
        int sh = root.getHeight();
        // Shrinks the control row on screens narrower than 350 dp and never enlarges it; 280 dp
        // gives scale 0.8.
        float u = Math.min(1f, sw / (float) dp(350));
        row.setScaleX(u);
        row.setScaleY(u);
        if (size.width == 0 || size.height == 0 || sw == 0 || sh == 0) return;

        // Example: 1920x1080 square pixels on 2400x1080 gives ar 1.778, h 1350 exceeds 1080, so h
        // becomes 1080 and w 1920, centered with side bars.
        float ar = size.width * size.pixelWidthHeightRatio / size.height;
        int w = sw;
        int h = Math.round(sw / ar);
        if (h > sh) {
            h = sh;
            w = Math.round(sh * ar);
        }
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        // Skips setLayoutParams when unchanged, avoiding a needless layout request.
        if (lp.width == w && lp.height == h) return;
        lp.width = w;
        lp.height = h;
        surface.setLayoutParams(lp);
    }

    private void toggle() {
        // Ignored before open creates a player; show(true) afterwards refreshes the play label and
        // restarts the hide timer.
        if (player == null) return;
        player.setPlayWhenReady(!player.getPlayWhenReady());
        show(true);
    }

    private void toggleFav() {
        fav = fav == 1 ? 0 : 1;
        favTouched = true;
        // Reports the new state to MainActivity at once, besides the result extra.
        MainActivity.favChanged(fav == 1);
        say(fav == 1 ? "Añadido a Favoritos" : "Quitado de Favoritos");
        show(true);
    }

    private void jump(int dir) {
        // Seeking waits for the first frame and a seekable item.
        if (player == null || !started || !player.isCurrentMediaItemSeekable()) {
            say("Espera a que arranque el canal");
            return;
        }
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        long to = pos + 10000L * dir;
        if (dir < 0) {
            // Refuses under 2 s in; otherwise clamps at 0 and shows the seconds actually moved:
            // from 6400 ms it shows −6 s.
            if (pos < 2000) {
                say("No se puede volver más atrás");
                return;
            }
            player.seekTo(Math.max(0, to));
            int s = Math.round(Math.min(pos, 10000) / 1000f);
            say("\u2212" + s + " s");
        } else {
            long edge = edge();
            // Forward jumps reaching the live position, or made with an unknown edge or duration,
            // snap to the default position; at 50 000 ms with edge 55 000, 60 000 goes live.
            if (edge <= 0 || dur == C.TIME_UNSET || to >= edge) {
                player.seekToDefaultPosition();
                say("En directo");
            } else {
                player.seekTo(to);
                say("+10 s");
            }
        }
        // Resets the stall clock so buffering after a seek does not count as a stall.
        lastMove = System.currentTimeMillis();
        // The hide timer restarts only if the overlay is up, so seeking with it hidden keeps it
        // hidden.
        if (shown) show(true);
    }

    private long edge() {
        // Returns the current window's default position in ms, which seekToDefaultPosition also
        // targets, or 0 with an empty timeline.
        if (player == null || player.getCurrentTimeline().isEmpty()) return 0;
        Timeline.Window w = new Timeline.Window();
        player.getCurrentTimeline().getWindow(player.getCurrentMediaItemIndex(), w);
        return w.getDefaultPositionMs();
    }

    private boolean behind() {
        // More than 8 s behind that position after the first frame shows the live button.
        return started && player != null && edge() - player.getCurrentPosition() > 8000;
    }

    private void goLive() {
        if (player == null) return;
        // Jumps to the window's default position and resumes if paused.
        player.seekToDefaultPosition();
        player.setPlayWhenReady(true);
        lastMove = System.currentTimeMillis();
        say("En directo");
        show(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Single-shot actions fire on key up, seeks on key down so held keys repeat jumps, and
        // both halves are consumed so nothing else acts on them.
        int code = ev.getKeyCode();
        boolean up = ev.getAction() == KeyEvent.ACTION_UP;
        boolean down = ev.getAction() == KeyEvent.ACTION_DOWN;

        if (code == KeyEvent.KEYCODE_BACK) {
            if (up) {
                // On a phone, before the first frame, or with the overlay hidden, Back leaves with
                // 27; otherwise it only hides the overlay.
                if (!shown || phone || !started) leave(27);
                else show(false);
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || code == KeyEvent.KEYCODE_MEDIA_PLAY
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (up) toggle();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (down) jump(-1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (down) jump(1);
            return true;
        }

        // las cifras se devuelven como su carácter ('0'..'9')
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            // Example: KEYCODE_5 returns '5', that is 53.
            if (up) leave('0' + (code - KeyEvent.KEYCODE_0));
            return true;
        }
        // 33: canal anterior, 34: canal siguiente
        if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (up) leave(33);
            return true;
        }
        if (code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (up) leave(34);
            return true;
        }

        boolean pull = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        View focus = root.findFocus();
        // While a control has focus, keys use normal dispatch for button navigation, and each
        // press postpones hiding.
        if (shown && focus != null && focus != root) {
            if (down) {
                handler.removeCallbacks(hide);
                handler.postDelayed(hide, HIDE_MS);
            }
            return super.dispatchKeyEvent(ev);
        }
        // With no control focused, Enter shows the overlay and focuses the play button.
        if (pull) {
            if (up) {
                show(true);
                play.requestFocus();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (down) jump(code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (up) leave(code == KeyEvent.KEYCODE_DPAD_UP ? 33 : 34);
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    private Intent result() {
        // Favorite and landscape extras appear only when changed here, so the caller can keep its
        // own values otherwise.
        Intent out = new Intent();
        if (favTouched) out.putExtra("fav", fav == 1);
        if (landTouched) out.putExtra("land", land);
        return out;
    }

    private void leave(int key) {
        // The done check makes the first of leave or failed set the result; later calls do
        // nothing.
        if (done) return;
        done = true;
        setResult(RESULT_OK, result().putExtra("key", key));
        finish();
    }

    private void failed(String why) {
        if (done) return;
        done = true;
        // Failure still returns RESULT_OK; the caller reads the "failed" extra, "net" or "format".
        setResult(RESULT_OK, result().putExtra("failed", why));
        finish();
    }

    private void open() {
        // Releases any previous player first, so only one instance exists.
        release();
        String ua;
        try {
            // Uses the WebView default user agent when available; on failure the data source keeps
            // its own default.
            ua = WebSettings.getDefaultUserAgent(this);
        } catch (Exception e) {
            ua = null;
        }
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(20000);
        if (ua != null) http.setUserAgent(ua);
        DefaultRenderersFactory render = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, render).build();
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                true);
        player.addListener(this);
        player.setVideoSurfaceView(surface);
        player.setMediaSource(new HlsMediaSource.Factory(http)
                .createMediaSource(MediaItem.fromUri(url)));
        player.setPlayWhenReady(true);
        player.prepare();
        spin.setVisibility(View.VISIBLE);
        // Resets watchdog state so the new player gets a full stall window; started and tries are
        // not reset.
        lastPos = -1;
        healthySince = 0;
        lastMove = System.currentTimeMillis();
    }

    private void release() {
        if (player == null) return;
        // Detaches the listener before release so the old instance stops calling back.
        player.removeListener(this);
        player.release();
        player = null;
    }

    private void retry(String why) {
        if (done) return;
        // Before the first frame the third call fails, after it the fifth: started with tries 4
        // becomes 5 > 4, so failed.
        if (++tries > (started ? 4 : 2)) {
            failed(why);
            return;
        }
        spin.setVisibility(View.VISIBLE);
        // Any queued reopen is replaced, so overlapping triggers give one reopen 1.5 s later,
        // though each still counts a try.
        handler.removeCallbacks(reopen);
        handler.postDelayed(reopen, 1500);
        // Resets the stall clock so the watchdog does not fire again during the delay.
        lastMove = System.currentTimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // done stops a finished activity from reopening after a later start.
        if (url == null || done) return;
        // Each start begins with fresh first-frame and try state, for example when returning from
        // background.
        started = false;
        tries = 0;
        open();
        show(true);
        handler.postDelayed(watch, 1000);
    }

    @Override
    protected void onStop() {
        // Removes every pending callback, including watch, reopen, hide, noteOff and posted fit
        // calls.
        handler.removeCallbacksAndMessages(null);
        release();
        super.onStop();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        spin.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        // A live stream reaching its end is treated as a network stall and retried.
        if (state == Player.STATE_ENDED) retry("net");
    }

    @Override
    public void onPlayWhenReadyChanged(boolean ready, int reason) {
        paint();
        // Pausing forces the overlay up, and hide skips while paused, so it stays visible.
        if (!ready) show(true);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        int code = error.errorCode;
        // Falling out of the live window resyncs to the default position and re-prepares without
        // spending a try.
        if (code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null) {
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        // 4xxx: errores de decodificación
        if (code >= 4000
                && code < 5000
                && (!started || tries > 0)) {
            failed("format");
        } else {
            retry("net");
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // Enables seeking and the longer retry budget, and shortens the stall threshold to 12 s.
        started = true;
        spin.setVisibility(View.GONE);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        if (tracks.isEmpty()) return;
        boolean hi = false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                // Flags any video track wider than 1920 pixels.
                if (group.getTrackFormat(i).width > 1920) hi = true;
            }
        }
        // With no such track, formats beyond device capabilities still count as supported; with
        // one, only fully supported formats count. Example: a lone 3840-wide track the decoder
        // cannot handle fails as "format".
        boolean video = !tracks.containsType(C.TRACK_TYPE_VIDEO)
                || tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, !hi);
        boolean audio = !tracks.containsType(C.TRACK_TYPE_AUDIO)
                || tracks.isTypeSupported(C.TRACK_TYPE_AUDIO, true);
        if (!video || !audio) failed("format");
    }

    @Override
    public void onVideoSizeChanged(VideoSize vs) {
        // Stores the new size and refits the surface to its aspect ratio.
        size = vs;
        fit();
    }
}
