/*
 * Runs Mobile against an in-process QueryServlet on a free loopback port, with user demo, password
 * secret and uploads going to a temporary directory. The tests check login codes, queries and
 * uploads that need a session, and main.
 */
package mobile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import server.QueryServlet;

class MobileTest {
  @TempDir
  static Path uploads;
  static HttpServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = QueryServlet.start(0, "demo", "secret", uploads);
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  static Mobile mobile() {
    return new Mobile("localhost", String.valueOf(server.getAddress().getPort()), "lm");
  }

  @Test
  void logsInWithTheRightPasswordOnly() throws Exception {
    Mobile m = mobile();
    assertEquals("401", m.login("demo", "wrong", null));
    assertTrue(m.login("demo", "secret", "lm_user").length() > 30);
    // Credentials full of &, space, = and % must reach the server intact, and the server compares
    // them only after URL-decoding.
    HttpServer odd = QueryServlet.start(0, "d&e mo", "p&w=1#%", uploads);
    try {
      assertTrue(new Mobile("localhost", String.valueOf(odd.getAddress().getPort()), "lm")
          .login("d&e mo", "p&w=1#%", null).length() > 30);
    } finally {
      odd.stop(0);
    }
    int closed;
    // The port is freed when this block ends, so nothing listens on it afterwards.
    try (ServerSocket s = new ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    Mobile nobody = new Mobile("localhost", String.valueOf(closed), null);
    // A missing user or password gives 301 or 302, even with no server listening.
    assertEquals("301", nobody.login(null, "secret", null));
    assertEquals("302", nobody.login("demo", null, null));
  }

  @Test
  void sendsQueriesWithinTheSession() {
    Mobile m = mobile();
    // Before login, Mobile holds no session, so the server answers 403.
    assertEquals("403", m.sendToWeb("operate=query&day=2012-10-12", "x"));
    m.login("demo", "secret", null);
    // The server echoes the raw query and the decoded data field. This shows that jw_extends=true
    // is appended and that the space and plus survive.
    assertEquals("params=operate=query&day=2012-10-12&jw_extends=true\ndata={\"a\":\"b c+d\"}",
        m.sendToWeb("operate=query&day=2012-10-12", "{\"a\":\"b c+d\"}"));
  }

  @Test
  void uploadsImageBytesWithinTheSession() throws Exception {
    Mobile m = mobile();
    m.login("demo", "secret", null);
    byte[] img = new byte[40 * 1024];
    new Random(2).nextBytes(img);
    m.sendImgToWeb("pics/a.jpg", img);
    // The server keeps only the part of the url after the last slash as the file name.
    assertArrayEquals(img, Files.readAllBytes(uploads.resolve("a.jpg")));
    m.sendImgToWeb(" ", img);
    try (var files = Files.list(uploads)) {
      // A blank name adds no file.
      assertEquals(1, files.count());
    }
  }

  @Test
  void mainLogsInAndPrintsTheAnswerToItsQuery() throws Exception {
    // main is run against a server on port 8080 with user demo and this password.
    HttpServer local = QueryServlet.start(8080, "demo", "YOUR_PASSWORD", uploads);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream was = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      Mobile.main(new String[0]);
    } finally {
      System.setOut(was);
      local.stop(0);
    }
    String printed = out.toString();
    // The session id is the server's UUID without dashes, which is 32 hex digits.
    assertTrue(printed.matches("(?s).*jsessionid=[0-9a-f]{32}\n.*"), printed);
    assertTrue(printed.contains("s=params=jw_extends=true&operate=query&moduleid=00090A50260D5"), printed);
  }
}
