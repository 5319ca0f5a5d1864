// Stand-in for androidx.media3 (not served here): HTTP(S) GETs over HttpURLConnection.
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Only the Factory's settings are imitated here. In the library, the Factory builds DataSource
 * objects that the player opens, reads in chunks and closes. This stub instead adds read, which
 * fetches a whole response body into memory in one call.
 */
public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() { }

    public static final class Factory {
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private String userAgent;

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int ms) {
            connectTimeoutMs = ms;
            return this;
        }

        public Factory setReadTimeoutMs(int ms) {
            readTimeoutMs = ms;
            return this;
        }

        public Factory setUserAgent(String agent) {
            userAgent = agent;
            return this;
        }

        /** Reads the whole body at url; failures carry the library's error codes. */
        public byte[] read(String url) throws PlaybackException {
            try {
                URL at = new URL(url);
                for (int hops = 0; ; hops++) {
                    HttpURLConnection c = (HttpURLConnection) at.openConnection();
                    c.setConnectTimeout(connectTimeoutMs);
                    c.setReadTimeout(readTimeoutMs);
                    c.setInstanceFollowRedirects(false);
                    if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                    int status = c.getResponseCode();
                    String to = c.getHeaderField("Location");
                    if (status >= 300 && status < 400 && to != null && hops < 20) {
                        URL next = new URL(at, to);
                        c.disconnect();
                        if (!allowCrossProtocolRedirects
                                && !next.getProtocol().equals(at.getProtocol())) {
                            throw new PlaybackException("Cross-protocol redirect to " + next, null,
                                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                        }
                        at = next;
                        continue;
                    }
                    if (status < 200 || status > 299) {
                        c.disconnect();
                        throw new PlaybackException("HTTP " + status + " at " + at, null,
                                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                    }
                    try (InputStream in = c.getInputStream()) {
                        return in.readAllBytes();
                    }
                }
            } catch (SocketTimeoutException e) {
                throw new PlaybackException(url, e,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
            } catch (IOException e) {
                throw new PlaybackException(url, e,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
        }
    }
}
