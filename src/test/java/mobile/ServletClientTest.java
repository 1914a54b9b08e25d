/*
 * Checks that postForm returns null when no server listens at baseUrl.
 */
package mobile;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class ServletClientTest {
  @Test
  void postFormGivesNullWhenNothingAnswers() throws Exception {
    int port;
    // The port is freed when this block ends, so nothing answers on it.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    ServletClient c = new ServletClient();
    c.baseUrl = "http://127.0.0.1:" + port + "/lm/";
    assertNull(c.postForm("x", "lm_queryservlet", "data"));
  }
}
