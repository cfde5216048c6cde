/*
 * Serves the bundled guide assets from the app's pro-guide asset folder as WebView responses. Both
 * open and response check the URL through GuideAssetRoutes.resource, so only the five routed names
 * can ever be opened. For any other URL, response returns null; otherwise it always answers with
 * the same fixed header set.
 */
package cn.welviren.barrepro;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class GuideAssets {
  /**
   * The caller owns the returned stream and must close it. An unrouted URL fails with an
   * IOException, just as a missing asset does.
   */
  static InputStream open(Context context, String url) throws IOException {
    String resource = GuideAssetRoutes.resource(url);
    if (resource == null) {
      throw new IOException("不是已打包的公开说明文件。");
    }
    return context.getAssets().open("pro-guide/" + resource);
  }
  static WebResourceResponse response(Context context, String url, String method) {
    String resource = GuideAssetRoutes.resource(url);
    if (resource == null) {
      return null;
    }
    // Every reply, including the 405 and 503 ones, carries these headers: no caching, no MIME
    // sniffing, and a CSP that blocks scripts and remote loads while allowing only data: images
    // and inline styles.
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put(
        "Content-Security-Policy",
        "default-src 'none'; img-src data:; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'");
    headers.put("X-Barre-Guide", "android-1.0.2");
    // The method name is compared case-sensitively, so a lowercase "get" also gets 405 with an
    // empty body.
    if (!"GET".equals(method) && !"HEAD".equals(method)) {
      return new WebResourceResponse(
          "text/plain",
          "UTF-8",
          405,
          "Method Not Allowed",
          headers,
          new ByteArrayInputStream(new byte[0]));
    }
    try {
      InputStream stream = open(context, url);
      // The asset is opened even for HEAD so that a missing file still yields 503; only then is
      // the stream closed and replaced by an empty body.
      if ("HEAD".equals(method)) {
        stream.close();
        stream = new ByteArrayInputStream(new byte[0]);
      }
      String mime = GuideAssetRoutes.mime(url);
      return new WebResourceResponse(
          mime,
          "text/html".equals(mime) ? "UTF-8" : null,
          200,
          "OK",
          headers,
          stream);
    } catch (IOException error) {
      // Any I/O failure, such as an asset absent from the package, becomes a 503 with a plain-text
      // message rather than an exception.
      return new WebResourceResponse(
          "text/plain",
          "UTF-8",
          503,
          "Service Unavailable",
          headers,
          new ByteArrayInputStream("安卓使用说明暂不可用，请联系发码人。".getBytes(StandardCharsets.UTF_8)));
    }
  }
}
