/*
 * Recognises a fixed set of public guide URLs and derives from each one whether it is a download,
 * the filename to save it under and the MIME type to report. Every method here goes through
 * resource first and returns null for any URL it rejects, so callers can read null as "not a
 * bundled guide asset".
 */
package cn.welviren.barrepro;

import java.net.URI;

final class GuideAssetRoutes {
  static boolean download(String url) {
    String resource = resource(url);
    // The help page is routed but not a download, so only the four other assets return true; for
    // example, .../pwa/guide.pdf gives true and .../help.html gives false.
    return resource != null && !"help.html".equals(resource);
  }
  static String filename(String url) {
    String resource = resource(url);
    if (resource == null) {
      return null;
    }
    switch (resource) {
      case "manual-download.html":
        return "芭杆运动台Pro版-安卓使用说明.html";
      case "guide.pdf":
        return "芭杆运动台Pro版-安卓安装与上手指南.pdf";
      case "guide-package.zip":
        return "芭杆运动台Pro版-安卓使用说明资料包.zip";
      case "support-qr-android.jpg":
        return "芭杆运动台Pro版-安卓售后群.jpg";
      // Only help.html reaches this branch, because resource returns no other name.
      default:
        return "help.html";
    }
  }
  static String mime(String url) {
    String resource = resource(url);
    if (resource == null) {
      return null;
    }
    if (resource.endsWith(".pdf")) {
      return "application/pdf";
    }
    if (resource.endsWith(".zip")) {
      return "application/zip";
    }
    if (resource.endsWith(".jpg")) {
      return "image/jpeg";
    }
    // The two .html assets fall through every extension check and are reported as HTML.
    return "text/html";
  }
  // Maps an allowed public guide URL to the name of its bundled asset, or null.
  static String resource(String url) {
    try {
      URI uri = new URI(url);
      // The scheme must be https, the host exact, user info absent and the port default or 443.
      // The raw path must equal the decoded path, which fails whenever a percent escape is
      // present, so /pwa/guide%2Epdf is rejected rather than decoded into a match. Query and
      // fragment are never checked.
      if (!"https".equals(uri.getScheme()) || !"studio-site.example".equals(uri.getHost())
          || uri.getRawUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443
          || !uri.getRawPath().equals(uri.getPath())) {
        return null;
      }
      switch (uri.getPath()) {
        case "/pwa/manual-download.html":
          return "manual-download.html";
        case "/pwa/guide.pdf":
          return "guide.pdf";
        case "/pwa/guide-package.zip":
          return "guide-package.zip";
        case "/pwa/support-qr-android.jpg":
          return "support-qr-android.jpg";
        case "/help.html":
          return "help.html";
        default:
          return null;
      }
    } catch (Exception error) {
      return null;
    }
  }
}
