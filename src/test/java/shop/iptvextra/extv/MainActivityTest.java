/*
 * Checks MainActivity in Robolectric through the WebView it shows: the scripts recorded by the
 * Page shadow stand for what reaches the page, and the XtvNative bridge is called as the page
 * would call it. setUp builds a new activity for each test. started() idles the main looper, then
 * checks and returns the intent MainActivity passed to startActivityForResult. A test feeds that
 * intent back through receiveResult to see the player's result turned into page scripts, some at
 * once and some after 400 ms.
 */
package shop.iptvextra.extv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.time.Duration;

/** MainActivity's jobs: the page, its bridge, the keys, and what comes back from the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Page.class)
public class MainActivityTest {
  private MainActivity main;
  private WebView web;

  @Before public void setUp() {
    // scripts is a static list shared by every test in the JVM, so it is emptied before the new
    // activity can add to it.
    Device.Page.scripts.clear();
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = Device.web(main);
  }

  private MainActivity.Bridge bridge() {
    return Device.bridge(web);
  }

  private static void feature(String name, boolean on) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, on);
  }

  private Intent started() {
    // Runs whatever the bridge posted to the main looper before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult r =
        shadowOf(main).getNextStartedActivityForResult();
    // The result is later handed back with this same request, so the code 7 is what MainActivity
    // must match.
    assertEquals(7, r.requestCode);
    assertEquals(NativePlayerActivity.class.getName(), r.intent.getComponent().getClassName());
    return r.intent;
  }

  @Test public void launchesThePageWithTheBridgeImmersiveAndAwake() throws Exception {
    // open throws if the asset is missing, so this checks that the page file is packaged.
    main.getAssets().open("www/index.html").close();
    assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(bridge() != null);
    int bars = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    // The mask keeps only the three immersive bits, so any other UI flags on the view do not
    // matter.
    assertEquals(bars, web.getSystemUiVisibility() & bars);
    assertTrue((main.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }

  @Test public void backBecomesEscapeOnKeyUpOnly() {
    // A Back key going down is consumed but sends nothing. Only the key coming up sends keyCode
    // 27, and the activity stays open.
    assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertTrue(Device.Page.scripts.isEmpty());
    assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, Device.Page.scripts.size());
    assertTrue(Device.Page.scripts.get(0).contains("keyCode:27"));
    assertFalse(main.isFinishing());
  }

  @Test public void mediaAndChannelKeysBecomePageKeysWithRepeat() {
    int[][] keys = {
      {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 415}, {KeyEvent.KEYCODE_MEDIA_PLAY, 415},
      {KeyEvent.KEYCODE_MEDIA_PAUSE, 415}, {KeyEvent.KEYCODE_MEDIA_REWIND, 412},
      {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 417}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 424},
      {KeyEvent.KEYCODE_MEDIA_NEXT, 425}, {KeyEvent.KEYCODE_CHANNEL_UP, 33},
      {KeyEvent.KEYCODE_CHANNEL_DOWN, 34},
    };
    for (int[] k : keys) {
      Device.Page.scripts.clear();
      // The repeat counts are 0 and then 2. The test expects repeat:false and then repeat:true,
      // and no script for the key coming up, which makes two scripts for three events.
      assertTrue(main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, k[0], 0)));
      assertTrue(main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, k[0], 2)));
      assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k[0])));
      assertEquals(2, Device.Page.scripts.size());
      assertTrue(Device.Page.scripts.get(0).contains("keyCode:" + k[1] + ",which:" + k[1]
          + ",repeat:false"));
      assertTrue(Device.Page.scripts.get(1).contains("keyCode:" + k[1] + ",which:" + k[1]
          + ",repeat:true"));
    }
    Device.Page.scripts.clear();
    // The D-pad is left out of the mapping, so no script is expected.
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    assertTrue(Device.Page.scripts.isEmpty());
  }

  @Test public void bridgeStartsThePlayerWithItsExtrasAndTheDevicesKind() {
    feature(PackageManager.FEATURE_TOUCHSCREEN, true);
    // The arguments are url, title, fav, land and zap. The phone extra comes from the touchscreen
    // feature set just above.
    bridge().playChannel("http://tv/1.m3u8", "Canal 1", 1, true, true);
    Intent i = started();
    assertEquals("http://tv/1.m3u8", i.getStringExtra("url"));
    assertEquals("Canal 1", i.getStringExtra("title"));
    assertEquals(1, i.getIntExtra("fav", 0));
    assertTrue(i.getBooleanExtra("land", false));
    assertTrue(i.getBooleanExtra("zap", false));
    assertTrue(i.getBooleanExtra("phone", false));
    assertTrue(bridge().isPhone());

    // The leanback feature makes the device not a phone even with a touchscreen. playNative sends
    // fav -1 and false for land and zap.
    feature("android.software.leanback", true);
    bridge().playNative("http://tv/s.m3u8", "Directo");
    i = started();
    assertEquals("Directo", i.getStringExtra("title"));
    assertEquals(-1, i.getIntExtra("fav", 0));
    assertFalse(i.getBooleanExtra("land", true));
    assertFalse(i.getBooleanExtra("zap", true));
    assertFalse(i.getBooleanExtra("phone", true));
    feature("android.software.leanback", false);
    // The Fire TV feature alone also counts as not a phone.
    feature("amazon.hardware.fire_tv", true);
    assertFalse(bridge().isPhone());
  }

  @Test public void landscapeTurnsAndExitFinishes() {
    bridge().landscape(true);
    // The orientation change is posted, so the looper is idled before it is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
    bridge().landscape(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    assertFalse(main.isFinishing());
    bridge().exit();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(main.isFinishing());
  }

  @Test public void playerResultReachesThePageAtOnceAndAfter400ms() {
    bridge().playChannel("http://tv/1.m3u8", "Canal 1", 0, false, true);
    Intent request = started();
    Intent back = new Intent().putExtra("fav", true).putExtra("land", true)
        .putExtra("failed", "format").putExtra("key", 34);
    shadowOf(main).receiveResult(request, Activity.RESULT_OK, back);
    // fav and land reach the page at once, in that order.
    assertEquals(2, Device.Page.scripts.size());
    assertTrue(Device.Page.scripts.get(0).endsWith("XtvPlayer.nativeFav(true)"));
    assertTrue(Device.Page.scripts.get(1).endsWith("XtvPlayer.nativeLand(true)"));
    // At 399 ms nothing more has been sent. The next 1 ms sends failed and then the key, which
    // makes four scripts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
    assertEquals(2, Device.Page.scripts.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(4, Device.Page.scripts.size());
    assertTrue(Device.Page.scripts.get(2).endsWith("XtvPlayer.nativeFailed('format')"));
    assertTrue(Device.Page.scripts.get(3).contains("keyCode:34"));

    Device.Page.scripts.clear();
    // A failed value of "x" reaches the page as 'net'. With no fav, land or key extra, that single
    // script is the only one sent.
    shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("failed", "x"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertEquals(1, Device.Page.scripts.size());
    assertTrue(Device.Page.scripts.get(0).endsWith("XtvPlayer.nativeFailed('net')"));
  }

  @Test public void canHevcWantsAHardwareDecoderFor1080p() throws Exception {
    Field cache = NativePlayerActivity.class.getDeclaredField("hevc");
    cache.setAccessible(true);
    // hevc is a static cache, so it is cleared before each check to make canHevc read the codec
    // list again, and at the end so that no later test sees it.
    cache.set(null, null);
    // A software-only HEVC decoder is not enough. After reset removes it, the hardware one that
    // Device.decoders adds, taking 1920x1080, is enough.
    Device.decoder("c2.android.hevc.decoder", "video/hevc", false);
    assertFalse(bridge().canHevc());
    cache.set(null, null);
    ShadowMediaCodecList.reset();
    Device.decoders(true);
    assertTrue(bridge().canHevc());
    cache.set(null, null);
  }
}
