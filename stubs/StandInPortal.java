/*
 * Stand-in for the first-party portal https://studio-site.example/, which this machine can't reach.
 * It serves the files under a folder (stubs/portal by default) over HTTPS on port 443, with the
 * Content-Type, Content-Length and Content-Disposition of the file it serves. A path whose file
 * is missing but has a "<name>.redirect" beside it answers 302 to the location written in that
 * file; anything else missing answers 404. It grants no licence and has no authorization
 * endpoint. The host name reaches this machine through -Djdk.net.hosts.file=stubs/hosts, and the
 * key comes from the keystore that the build makes with keytool (-Dportal.keystore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInPortal {
  public static final String HOST = "studio-site.example";
  private static HttpsServer server;

  /** Starts the portal once per class loader; later calls return the running one. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = System.getProperty("portal.password").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    Path root = Paths.get(System.getProperty("portal.root", "stubs/portal")).toAbsolutePath().normalize();
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> serve(root, exchange));
    server.start();
  }

  private static void serve(Path root, HttpExchange exchange) throws IOException {
    try (exchange) {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      Path redirect = Paths.get(file + ".redirect");
      if (!file.startsWith(root) || !"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(file.startsWith(root) ? 405 : 404, -1);
      } else if (Files.isRegularFile(file)) {
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", type(name));
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        boolean head = "HEAD".equals(exchange.getRequestMethod()); long size = Files.size(file);
        // A HEAD answer has no body, so its length is given by hand; a GET's comes from sendResponseHeaders.
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(size));
        exchange.sendResponseHeaders(200, head ? -1 : size);
        if (!head) try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
      } else if (Files.isRegularFile(redirect)) {
        exchange.getResponseHeaders().set("Location", new String(Files.readAllBytes(redirect), StandardCharsets.UTF_8).trim());
        exchange.sendResponseHeaders(302, -1);
      } else exchange.sendResponseHeaders(404, -1);
    }
  }

  private static String type(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".json")) return "application/json";
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
    if (lower.endsWith(".pdf")) return "application/pdf";
    if (lower.endsWith(".zip")) return "application/zip";
    if (lower.endsWith(".html")) return "text/html; charset=utf-8";
    return "application/octet-stream";
  }

  private StandInPortal() {}
}
