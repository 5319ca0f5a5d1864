package shop.iptvextra.extv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in its host, Robolectric (not a test): MainActivity opens the channel
 * -Durl (-Dtitle) in the native player, which plays for -Dseconds with the looper in step with
 * real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Page.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  private NativePlayerActivity p;

  private <T> T get(String name) throws Exception {
    return Device.field(p, name);
  }

  private void press(int code) {
    p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  private static void run(long ms) throws InterruptedException {
    for (long t = 0; t < ms; t += 50) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  @Test public void start() throws Exception {
    String url = System.getProperty("url");
    int seconds = Integer.getInteger("seconds", 10);
    // 1. The app starts.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = Device.web(main);
    System.out.println("Página: " + shadowOf(web).getLastLoadedUrl());
    // 2. The device's decoders.
    Device.decoders(true);
    MainActivity.Bridge bridge = Device.bridge(web);
    System.out.println("XtvNative.canHevc(): " + bridge.canHevc());
    // 3. The page chooses the channel.
    bridge.playChannel(url, System.getProperty("title", url), 0, false, true);
    shadowOf(Looper.getMainLooper()).idle();
    // 4. The player MainActivity asked for.
    Intent in = shadowOf(main).getNextStartedActivityForResult().intent;
    p = Robolectric.buildActivity(NativePlayerActivity.class, in).setup().get();
    for (int s = 1; s <= seconds; s++) {
      run(1000);
      ExoPlayer x = get("player");
      TextView note = get("note");
      View live = get("live");
      System.out.printf("%2d s  spinner %-3s  nota \"%s\"  %s  posición %d ms  duración %d ms%n", s,
          ((View) get("spin")).getVisibility() == View.VISIBLE ? "sí" : "no",
          note.getVisibility() == View.VISIBLE ? note.getText() : "",
          live.getVisibility() == View.VISIBLE ? "[Volver al directo]" : "",
          x == null ? 0 : x.getCurrentPosition(), x == null ? 0 : x.getDuration());
      // Halfway back twice 10 s, then the overlay, and live again two seconds before the end as it offers.
      if (s == seconds / 2 || s == seconds / 2 + 1) press(KeyEvent.KEYCODE_MEDIA_REWIND);
      if (s == seconds / 2 + 2) press(KeyEvent.KEYCODE_ENTER);
      if (s == seconds - 2 && live.getVisibility() == View.VISIBLE) live.performClick();
    }
    // 5. A picture of the player's window.
    View screen = p.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(b));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Pantalla: target/start.png");
    // 6. The star, Back, and the result handed to MainActivity.
    ((View) get("star")).performClick();
    press(KeyEvent.KEYCODE_BACK);
    shadowOf(main).receiveResult(in, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    run(400);
    for (String js : Device.Page.scripts) System.out.println("JS: " + js);
  }
}
