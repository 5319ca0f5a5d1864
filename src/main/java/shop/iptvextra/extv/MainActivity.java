package shop.iptvextra.extv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity {

  private WebView web;
  private static WeakReference<MainActivity> instance = new WeakReference<>(null);

  /** Estado de favorito que vuelve del reproductor nativo -> al player web. */
  static void favChanged(boolean fav) {
    MainActivity a = instance.get();
    if (a != null)
      a.js("window.XtvPlayer&&XtvPlayer.nativeFav&&XtvPlayer.nativeFav(" + fav + ")");
  }

  private void js(final String script) {
    if (web != null) web.evaluateJavascript(script, null);
  }

  /** Orientación de la app: landscape forzado o libre. */
  private void turn(boolean land) {
    setRequestedOrientation(land ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                 : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /** Modo inmersivo: sin barra de estado ni de navegación. */
  private void hideBars() {
    web.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /** Inyecta un evento keydown sintético en la interfaz web. */
  private void key(int kc, boolean rep) {
    js("document.dispatchEvent(new KeyboardEvent('keydown',{keyCode:" + kc +
       ",which:" + kc + ",repeat:" + rep + ",bubbles:true,cancelable:true}))");
  }

  /** Móvil/tablet: con pantalla táctil y sin ser Android TV ni Fire TV. */
  private boolean phone() {
    PackageManager pm = getPackageManager();
    return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        && !pm.hasSystemFeature("android.software.leanback")            // Android TV
        && !pm.hasSystemFeature("amazon.hardware.fire_tv");             // Fire TV / Firestick
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // Solo el botón atrás y las teclas multimedia se tratan a nivel Activity; el resto
    // (D-pad, Enter...) pasa al WebView.
    if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (e.getAction() == KeyEvent.ACTION_UP)
        js("document.dispatchEvent(new KeyboardEvent('keydown',{keyCode:27,which:27,key:'Escape',bubbles:true}))");
      return true;
    }
    int kc;
    switch (e.getKeyCode()) {
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_PLAY: case KeyEvent.KEYCODE_MEDIA_PAUSE: kc=415; break;
      case KeyEvent.KEYCODE_MEDIA_REWIND: kc=412; break;
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: kc=417; break;
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS: kc=424; break;
      case KeyEvent.KEYCODE_MEDIA_NEXT: kc=425; break;
      case KeyEvent.KEYCODE_CHANNEL_UP: kc=33; break;
      case KeyEvent.KEYCODE_CHANNEL_DOWN: kc=34; break;
      default: return super.dispatchKeyEvent(e);
    }
    if (e.getAction() == KeyEvent.ACTION_DOWN) key(kc, e.getRepeatCount() > 0);
    return true;
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == 7 && data != null) {
      if (data.hasExtra("fav")) favChanged(data.getBooleanExtra("fav", false));
      if (data.hasExtra("land"))
        js("window.XtvPlayer&&XtvPlayer.nativeLand&&XtvPlayer.nativeLand(" + data.getBooleanExtra("land", false) + ")");
      final int kc = data.getIntExtra("key", 0);
      final String failed = data.getStringExtra("failed");
      // Tras volver del reproductor se espera un momento antes de avisar a la web
      // e inyectar la tecla sintética.
      web.postDelayed(() -> {
        if (web == null) return;
        // Canal caído / formato no soportado.
        if (failed != null) js("window.XtvPlayer&&XtvPlayer.nativeFailed('"
            + ("format".equals(failed) ? "format" : "net") + "')");
        if (kc != 0) key(kc, false);
      }, 400);
    }
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = new WeakReference<>(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // pantalla siempre encendida
    web = new WebView(this);
    web.setBackgroundColor(Color.parseColor("#07090f"));

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);         // reproducción sin gesto del usuario
    s.setAllowFileAccess(true);                           // assets locales (file://)
    s.setAllowUniversalAccessFromFileURLs(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    web.setWebViewClient(new WebViewClient());
    web.setWebChromeClient(new WebChromeClient() {
      @Override public Bitmap getDefaultVideoPoster() {              // póster vacío negro
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        return b;
      }
    });
    web.addJavascriptInterface(new Bridge(), "XtvNative");
    web.setFocusable(true);
    web.setFocusableInTouchMode(true);
    setContentView(web);

    // Pintar también bajo el notch / cámara (Android 9+).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
    }

    hideBars();
    web.loadUrl("file:///android_asset/www/index.html");
    web.requestFocus();   // el mando empieza dirigiendo la interfaz web
  }

  @Override
  protected void onDestroy() {
    WebView w = web; web = null;   // null primero: favChanged() no toca un WebView ya destruido
    w.destroy();
    super.onDestroy();
  }

  @Override protected void onPause()  { super.onPause();  web.onPause(); }
  @Override protected void onResume() { super.onResume(); web.onResume(); hideBars(); }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && web != null) hideBars();   // al recuperar el foco: barras fuera
  }

  /** Puente JS (XtvNative): la interfaz web abre el reproductor nativo. */
  class Bridge {
    @JavascriptInterface
    public boolean canHevc() { return NativePlayerActivity.canHevc(); }

    @JavascriptInterface
    public boolean isPhone() { return MainActivity.this.phone(); }

    @JavascriptInterface
    public void landscape(final boolean on) {
      runOnUiThread(() -> turn(on));
    }

    @JavascriptInterface
    public void exit() {
      runOnUiThread(MainActivity.this::finish); // cierra la Activity
    }

    @JavascriptInterface
    public void playNative(final String url, final String title) {
      playChannel(url, title, -1, false, false);
    }

    @JavascriptInterface
    public void playChannel(final String url, final String title, final int fav,
                            final boolean land, final boolean zap) {
      runOnUiThread(() -> {
        Intent i = new Intent(MainActivity.this, NativePlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        i.putExtra("fav", fav);
        i.putExtra("land", land);
        i.putExtra("zap", zap);
        i.putExtra("phone", phone());
        startActivityForResult(i, 7);
      });
    }
  }
}
