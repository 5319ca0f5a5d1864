// Stand-in for androidx.media3 (not served here): no renderer is rebuilt; it answers which
// formats the device's decoders (android.media.MediaCodecList) can take.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import androidx.media3.common.C;

public final class DefaultRenderersFactory {
    private boolean decoderFallback;

    public DefaultRenderersFactory(Context context) { }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enabled) {
        decoderFallback = enabled;
        return this;
    }

    /** A C.FORMAT_* value: no decoder for the type, a decoder too small for the size, or handled. */
    public int support(String mimeType, int width, int height) {
        int best = C.FORMAT_UNSUPPORTED_SUBTYPE;
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) continue;
                MediaCodecInfo.VideoCapabilities v =
                        codec.getCapabilitiesForType(type).getVideoCapabilities();
                if (v == null || width <= 0 || v.isSizeSupported(width, height)) {
                    return C.FORMAT_HANDLED;
                }
                best = C.FORMAT_EXCEEDS_CAPABILITIES;
            }
            // Without fallback only the first decoder of the type would be tried.
            if (!decoderFallback && best != C.FORMAT_UNSUPPORTED_SUBTYPE) return best;
        }
        return best;
    }
}
