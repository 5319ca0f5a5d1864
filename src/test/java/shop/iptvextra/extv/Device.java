package shop.iptvextra.extv;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The device under the tests and the start: its decoders, and the page's WebView. */
final class Device {
  private Device() { }

  /** Adds a decoder for the MIME type; a video one takes sizes up to 1920x1080. */
  static void decoder(String name, String mime, boolean hardware) {
    MediaFormat f = new MediaFormat();
    f.setString(MediaFormat.KEY_MIME, mime);
    MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f);
    if (mime.startsWith("video/")) {
      f.setInteger(MediaFormat.KEY_WIDTH, 1920);
      f.setInteger(MediaFormat.KEY_HEIGHT, 1080);
      MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
      level.profile = 1; // AVCProfileBaseline, HEVCProfileMain
      level.level = mime.endsWith("avc") ? MediaCodecInfo.CodecProfileLevel.AVCLevel42
          : MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41;
      caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level}).setColorFormats(
          new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
    }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
        .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
        .setCapabilities(caps.build()).build());
  }

  /** H.264 and AAC, and a hardware HEVC decoder when hevc. */
  static void decoders(boolean hevc) {
    decoder("c2.vendor.avc.decoder", "video/avc", true);
    decoder("c2.android.aac.decoder", "audio/mp4a-latm", false);
    if (hevc) decoder("c2.vendor.hevc.decoder", "video/hevc", true);
  }

  /** The page's WebView, MainActivity's content. */
  static WebView web(MainActivity main) {
    return (WebView) ((FrameLayout) main.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The object registered as XtvNative on the page's WebView. */
  static MainActivity.Bridge bridge(WebView web) {
    return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("XtvNative");
  }

  /** A private field of the player. */
  @SuppressWarnings("unchecked")
  static <T> T field(NativePlayerActivity p, String name) throws Exception {
    Field f = NativePlayerActivity.class.getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(p);
  }

  /** Records every script sent to the page. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }
}
