// Stand-in for the web application's query servlet (lm_queryservlet), which can't be had here.
// It is not that application: it knows one user, keeps its sessions in memory and answers
// login, upload_img and any other operation (query, ...) plainly, so that mobile.Mobile runs.
//
// Start: java stubs/server/QueryServlet.java PORT USER PASSWORD [UPLOAD_DIR]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class QueryServlet implements HttpHandler {
  private static final String SESSION = ";jsessionid=";

  private final String user;
  private final String password;
  private final Path uploadDir;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();

  public QueryServlet(String user, String password, Path uploadDir) {
    this.user = user;
    this.password = password;
    this.uploadDir = uploadDir;
  }

  /** Listens on 127.0.0.1:port (0 takes a free port) and answers under any web application path. */
  public static HttpServer start(int port, String user, String password, Path uploadDir) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new QueryServlet(user, password, uploadDir));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.out.println("usage: java stubs/server/QueryServlet.java PORT USER PASSWORD [UPLOAD_DIR]");
      System.exit(2);
    }
    start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args.length > 3 ? args[3] : "uploads"));
    System.out.println("query servlet stand-in on 127.0.0.1:" + args[0]);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getRawPath();
    String query = exchange.getRequestURI().getRawQuery();
    String session = null;
    int at = path.indexOf(SESSION);
    if (at >= 0) {
      session = path.substring(at + SESSION.length());
      path = path.substring(0, at);
    }
    Map<String, String> params = pairs(query, false);
    byte[] body = exchange.getRequestBody().readAllBytes();
    String operate = params.get("operate");
    int status = 200;
    String answer;
    if (!path.endsWith("/lm_queryservlet")) {
      status = 404;
      answer = "404";
    } else if ("login".equals(operate)) {
      // Login values are URL-decoded, as a servlet's are; the password comes in the form body.
      if (user.equals(pairs(query, true).get("userid"))
          && password.equals(pairs(new String(body, StandardCharsets.UTF_8), true).get("password"))) {
        answer = UUID.randomUUID().toString().replace("-", "");
        sessions.add(answer);
      } else {
        answer = "401";
      }
    } else if (session == null || !sessions.contains(session)) {
      answer = "403";
    } else if ("upload_img".equals(operate)) {
      String url = params.getOrDefault("url", "");
      Path file = uploadDir.resolve(url.substring(url.lastIndexOf('/') + 1));
      Files.createDirectories(uploadDir);
      Files.write(file, body);
      answer = "jwok " + body.length + " bytes to " + file + "\n";
    } else {
      String data = pairs(new String(body, StandardCharsets.UTF_8), true).getOrDefault("data", "");
      answer = "params=" + query + "\ndata=" + data;
    }
    System.out.println(exchange.getRequestMethod() + " " + path + " operate=" + operate + " -> "
        + status + " " + answer.lines().findFirst().orElse(""));
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  /** Splits name=value pairs joined by '&'; decode asks for URL-decoded values. */
  private static Map<String, String> pairs(String text, boolean decode) {
    Map<String, String> map = new HashMap<>();
    if (text == null) {
      return map;
    }
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        String value = pair.substring(eq + 1);
        map.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
      }
    }
    return map;
  }
}
