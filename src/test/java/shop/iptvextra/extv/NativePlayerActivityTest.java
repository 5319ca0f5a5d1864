/*
 * Runs NativePlayerActivity against the local Hls server, started the way the page starts it.
 * open() adds decoders, sets the touchscreen feature, has MainActivity's bridge play the channel,
 * and builds the player from the intent that MainActivity started. play() and until() move the
 * main looper ahead 100 ms at a time, with short real sleeps so the server's responses from its
 * own thread can arrive between steps. Private fields are read by name through Device.field.
 * result() checks that the player is finishing before it reads the intent left for MainActivity.
 * Each test gets a new server, which tearDown stops.
 */
package shop.iptvextra.extv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The native player's jobs, started with the intent MainActivity builds, over a local HLS server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Page.class)
public class NativePlayerActivityTest {
  private Hls hls;
  private MainActivity main;
  private ActivityController<NativePlayerActivity> player;
  private NativePlayerActivity p;

  @Before public void setUp() throws Exception {
    hls = new Hls();
    // The master playlist names H.264 and AAC at 1280x720. Its one variant, media.m3u8, is a live
    // list of 20 segments of 2 s with no ENDLIST, spanning 40000 ms.
    hls.lists.put("/master.m3u8", () -> Hls.master("avc1.64001f,mp4a.40.2", "1280x720"));
    hls.lists.put("/media.m3u8", () -> Hls.media(0, 20, false));
    Device.Page.scripts.clear();
  }

  @After public void tearDown() {
    hls.stop();
  }

  /** Chooses the channel as the page does, and starts the player MainActivity asks for. */
  private void open(String url, int fav, boolean phone, boolean hevc) {
    // ShadowMediaCodecList is set up before the activities are built, so whatever the player
    // checks at start sees these decoders.
    Device.decoders(hevc);
    PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, phone);
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Device.bridge(Device.web(main)).playChannel(url, "Canal 1", fav, false, true);
    shadowOf(Looper.getMainLooper()).idle();
    // Taking the very intent MainActivity built means the player gets the same extras the page
    // would give it.
    Intent in = shadowOf(main).getNextStartedActivityForResult().intent;
    player = Robolectric.buildActivity(NativePlayerActivity.class, in).setup();
    p = player.get();
  }

  private void open() {
    open(hls.url("/master.m3u8"), 0, false, false);
  }

  /** Lets ms of the main looper's time pass, with real time for the loads in between. */
  private static void play(long ms) throws InterruptedException {
    // Each 100 ms step of looper time costs 5 ms of real time. ms is rounded up to whole steps, so
    // play(50) still runs one step.
    for (long t = 0; t < ms; t += 100) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }

  private static void until(BooleanSupplier done) throws InterruptedException {
    // Waits at most 3000 steps, 300 s of looper time, then asserts once more so a timeout fails
    // the test.
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) play(100);
    assertTrue(done.getAsBoolean());
  }

  private <T> T get(String name) throws Exception {
    return Device.field(p, name);
  }

  /**
   * Wraps the checked exception so the method can serve as a BooleanSupplier for until().
   */
  private boolean started() {
    try {
      return get("started");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private String note() throws Exception {
    return ((TextView) get("note")).getText().toString();
  }

  private void key(int code) {
    p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  private Intent result() {
    // Asserts finishing first, so the intent read is the one the player set as it left.
    assertTrue(p.isFinishing());
    return shadowOf(p).getResultIntent();
  }

  @Test public void playsTheChannelLetterboxed() throws Exception {
    open();
    assertEquals(View.VISIBLE, ((View) get("spin")).getVisibility());
    until(this::started);
    assertEquals(View.GONE, ((View) get("spin")).getVisibility());
    ExoPlayer x = get("player");
    long at = x.getCurrentPosition();
    play(2000);
    // After 2000 ms of looper time, playback must have moved at least 1900 ms.
    assertTrue(x.getCurrentPosition() >= at + 1900);
    View surface = get("surface");
    int w = ((View) get("root")).getWidth();
    assertEquals(w, surface.getLayoutParams().width);
    // The surface fills the root's width, and its height keeps 1280x720. For example, a width of
    // 1080 gives round(607.5) = 608.
    assertEquals(Math.round(w * 720 / 1280f), surface.getLayoutParams().height);
  }

  @Test public void overlayHidesUnlessPausedAndComesBack() throws Exception {
    open();
    until(this::started);
    View top = get("top");
    assertEquals(View.VISIBLE, top.getVisibility());
    // The overlay is expected to hide within 4600 ms while playing, but to stay visible through
    // 6000 ms while paused.
    play(4600);
    assertEquals(View.GONE, top.getVisibility());
    ((View) get("root")).performClick();
    assertEquals(View.VISIBLE, top.getVisibility());
    key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    play(6000);
    assertEquals(View.VISIBLE, top.getVisibility());
    key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    play(4600);
    assertEquals(View.GONE, top.getVisibility());
    key(KeyEvent.KEYCODE_ENTER);
    assertEquals(View.VISIBLE, top.getVisibility());
    assertTrue(((View) get("play")).isFocused());
  }

  @Test public void seeksByTheRulesOfJump() throws Exception {
    open();
    key(KeyEvent.KEYCODE_MEDIA_REWIND);
    // A seek before the first frame only shows a note.
    assertEquals("Espera a que arranque el canal", note());
    until(this::started);
    ExoPlayer x = get("player");
    // The 40000 ms live window less 6000 ms gives 34000 ms, where playback is expected to start.
    long edge = 40000 - 6000;
    assertTrue(Math.abs(x.getCurrentPosition() - edge) < 200);
    play(4600); // overlay hidden: the D-pad seeks
    x.seekTo(edge);
    key(KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals("\u221210 s", note());
    // With the overlay hidden, left seeks back 10 s, so 34000 becomes 24000. Fast forward then
    // returns to the edge with the note "En directo".
    assertEquals(edge - 10000, x.getCurrentPosition());
    key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    assertEquals("En directo", note());
    assertEquals(edge, x.getCurrentPosition());
    x.seekTo(6400);
    // From 6400 a 10 s rewind is clipped at 0, and the note shows the 6 s actually moved. A rewind
    // from 0 only shows a note.
    key(KeyEvent.KEYCODE_MEDIA_REWIND);
    assertEquals("\u22126 s", note());
    assertEquals(0, x.getCurrentPosition());
    key(KeyEvent.KEYCODE_MEDIA_REWIND);
    assertEquals("No se puede volver más atrás", note());
    x.seekTo(10000);
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("+10 s", note());
    // Right moves 10 s forward: 10000 becomes 20000.
    assertEquals(20000, x.getCurrentPosition());
    TextView live = get("live");
    // A pause key coming up is expected to show the live button. Clicking it goes back to the edge
    // at 34000 and plays.
    p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
    assertEquals(View.VISIBLE, live.getVisibility());
    live.performClick();
    assertEquals(edge, x.getCurrentPosition());
    assertTrue(x.getPlayWhenReady());
  }

  @Test public void starTogglesFavouriteAtOnceAndInTheResult() throws Exception {
    open();
    ((View) get("star")).performClick();
    // The star click tells the page at once through this exact script. The fav extra repeats it
    // when the player leaves.
    assertTrue(Device.Page.scripts.contains(
        "window.XtvPlayer&&XtvPlayer.nativeFav&&XtvPlayer.nativeFav(true)"));
    assertEquals("Añadido a Favoritos", note());
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(result().getBooleanExtra("fav", false));
  }

  @Test public void phoneFullScreenTurnsAndReportsLand() throws Exception {
    open(hls.url("/master.m3u8"), -1, true, false);
    // With fav -1, no star is shown.
    assertNull(get("star"));
    ((View) get("full")).performClick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.getRequestedOrientation());
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(result().getBooleanExtra("land", false));
    assertFalse(result().hasExtra("fav"));
  }

  @Test public void leavesWithTheKeyForThePage() throws Exception {
    // Each case pairs the key pressed with the key code the page should get. Note that DPAD_UP
    // with the overlay hidden maps to 33, like CHANNEL_UP.
    int[][] cases = {{KeyEvent.KEYCODE_BACK, 27}, {KeyEvent.KEYCODE_5, '5'},
        {KeyEvent.KEYCODE_CHANNEL_UP, 33}, {KeyEvent.KEYCODE_MEDIA_NEXT, 34},
        {KeyEvent.KEYCODE_DPAD_UP, 33}};
    for (int[] c : cases) {
      open();
      until(this::started);
      play(4600); // overlay hidden
      key(c[0]);
      assertEquals(c[1], result().getIntExtra("key", 0));
      // Each round ends the old player so the next open() starts cleanly.
      player.pause().stop().destroy();
    }
  }

  @Test public void stalledLivePlaylistIsRetriedThenFailsAsNet() throws Exception {
    // Five fixed segments with no ENDLIST make a live list that never moves.
    hls.lists.put("/media.m3u8", () -> Hls.media(0, 5, false));
    open();
    until(p::isFinishing);
    assertEquals("net", result().getStringExtra("failed"));
    assertEquals(5, hls.hits("/master.m3u8")); // first open and four retries after the first frame
  }

  @Test public void unreachableChannelFailsAsNetAfterItsTries() throws Exception {
    // Nothing listens on port 1, so each connection fails.
    open("http://127.0.0.1:1/none.m3u8", 0, false, false);
    // After 1000 ms the player has not yet given up, which shows it tries again before failing.
    play(1000);
    assertFalse(p.isFinishing());
    until(p::isFinishing);
    assertEquals("net", result().getStringExtra("failed"));
  }

  @Test public void hevcOnlyChannelWithoutHevcFailsAsFormat() throws Exception {
    // Only an HEVC 1080p variant, while open() adds no HEVC decoder here.
    hls.lists.put("/master.m3u8", () -> Hls.master("hvc1.1.6.L120.90,mp4a.40.2", "1920x1080"));
    open();
    until(p::isFinishing);
    assertEquals("format", result().getStringExtra("failed"));
  }

  @Test public void decodingErrorsFailAsFormatOrRetry() throws Exception {
    open();
    // An error with code 4001 is expected to end the player at once with "format".
    p.onPlayerError(new PlaybackException("decoder", null, 4001));
    assertEquals("format", result().getStringExtra("failed"));
    open();
    until(this::started);
    ExoPlayer first = get("player");
    // A first 4003 error is expected to rebuild the player within 1600 ms. A second one ends it
    // with "format".
    p.onPlayerError(new PlaybackException("decoder", null, 4003));
    assertFalse(p.isFinishing());
    play(1600);
    assertNotSame(first, get("player"));
    p.onPlayerError(new PlaybackException("decoder", null, 4003));
    assertEquals("format", result().getStringExtra("failed"));
  }

  @Test public void behindLiveWindowResyncsWithoutATry() throws Exception {
    // The live supplier makes the window move with the looper clock while the player is paused.
    hls.lists.put("/media.m3u8", Hls::live);
    open();
    until(this::started);
    ExoPlayer x = get("player");
    key(KeyEvent.KEYCODE_MEDIA_PAUSE);
    // Paused, the window slides past the position; the resync reloads and places it at the edge.
    until(() -> hls.hits("/master.m3u8") > 1 && x.isCurrentMediaItemSeekable());
    x.setPlayWhenReady(true);
    until(x::isPlaying);
    // Expects the resync not to count against tries, and playback to come back about 4000 ms into
    // the five-segment window.
    assertEquals(0, (int) get("tries"));
    assertTrue(Math.abs(x.getCurrentPosition() - 4000) < 2000);
  }

  @Test public void recreationKeepsChoicesAndStopStartReopens() throws Exception {
    open(hls.url("/master.m3u8"), 0, true, false);
    ((View) get("star")).performClick();
    ((View) get("full")).performClick();
    // recreate must keep the star and full-screen choices made before it.
    player.recreate();
    p = player.get();
    assertEquals(1, (int) get("fav"));
    assertTrue(get("land"));
    ExoPlayer before = get("player");
    assertNotNull(before);
    // Stopping releases the player, and starting builds a new one.
    player.pause().stop();
    assertNull(get("player"));
    player.start();
    assertNotSame(before, get("player"));
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(result().getBooleanExtra("fav", false));
    assertTrue(result().getBooleanExtra("land", false));
  }
}
