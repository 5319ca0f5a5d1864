/*
 * Serves HLS to the tests over a local HTTP server. Each request's path is counted first. A path
 * found in lists gets the text its supplier builds at that moment, an unknown .m3u8 path gets 404,
 * and any other path gets 200 with 188 zero bytes. The suppliers run on every request, so a test
 * can swap a playlist or make it move with the clock while the player is loading it.
 */
package shop.iptvextra.extv;

import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** An HLS server on 127.0.0.1 for the tests: playlists by path, any other path a 2 s segment. */
final class Hls {
  final Map<String, Supplier<String>> lists = new ConcurrentHashMap<>();
  final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
  private final HttpServer server;

  Hls() throws IOException {
    // Port 0 lets the system pick a free port, and url() reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      // Counted before the lookup, so requests answered with 404 are counted too.
      hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
      Supplier<String> list = lists.get(path);
      byte[] body = list != null ? list.get().getBytes(StandardCharsets.UTF_8) : new byte[188];
      // A 404 goes only to unknown playlists. An unknown segment such as seg3.ts still gets 200.
      x.sendResponseHeaders(list == null && path.endsWith(".m3u8") ? 404 : 200, body.length);
      try (OutputStream out = x.getResponseBody()) { out.write(body); }
    });
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  int hits(String path) {
    AtomicInteger n = hits.get(path);
    return n == null ? 0 : n.get();
  }

  void stop() {
    server.stop(0);
  }

  static String master(String codecs, String resolution) {
    return "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=" + resolution
        + ",CODECS=\"" + codecs + "\"\nmedia.m3u8\n";
  }

  /** count segments of 2 s from sequence first; without ENDLIST it is a live playlist. */
  static String media(long first, int count, boolean ended) {
    StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
        .append(first).append('\n');
    // For example, media(0, 3, true) lists seg0.ts, seg1.ts and seg2.ts, then ENDLIST.
    for (long n = first; n < first + count; n++) s.append("#EXTINF:2.0,\nseg").append(n).append(".ts\n");
    return s.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
  }

  /** A live channel whose five-segment window slides with the clock. */
  static String live() {
    // Under Robolectric this clock moves as the tests idle the looper. At 13000 ms the window is
    // seg6 to seg10, and it moves one segment every 2000 ms.
    return media(SystemClock.elapsedRealtime() / 2000, 5, false);
  }
}
