/*
 * Checks that GrowableByteBuffer returns every byte of a large stream, and an empty array when it
 * is given no stream.
 */
package app.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Random;
import org.junit.jupiter.api.Test;

class GrowableByteBufferTest {
  @Test
  void readsAWholeStreamAcrossGrowthSteps() {
    // The data runs far past the 10 KiB passed below and ends off a KiB boundary, and the fixed
    // seed makes every run repeatable.
    byte[] data = new byte[300 * 1024 + 7];
    new Random(1).nextBytes(data);
    assertArrayEquals(data, new GrowableByteBuffer(new ByteArrayInputStream(data), 10 * 1024).toByteArray());
  }

  @Test
  void noStreamGivesAnEmptyArray() {
    assertEquals(0, new GrowableByteBuffer(null, 0).toByteArray().length);
  }
}
