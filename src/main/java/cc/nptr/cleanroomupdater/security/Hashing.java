/*
 * Hashes files with a named MessageDigest algorithm and turns a missing algorithm into an
 * unchecked error. The file method streams the content through the digest and renders the result
 * as hex.
 */
package cc.nptr.cleanroomupdater.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hashing {
  private Hashing() {}

  public static MessageDigest digest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException exception) {
      // The checked exception becomes an IllegalStateException, so callers need not declare it.
      throw new IllegalStateException(algorithm + " is unavailable", exception);
    }
  }

  /**
   * Returns the file's digest as lowercase hex.
   */
  public static String file(Path path, String algorithm) throws IOException {
    MessageDigest digest = digest(algorithm);
    try (InputStream input = Files.newInputStream(path)) {
      byte[] buffer = new byte[65536];
      int read;
      // read returns -1 only at end of stream; until then, chunks of up to 64 KiB feed the digest.
      while ((read = input.read(buffer)) >= 0) {
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      // %02x on a byte gives two lowercase digits and takes negative values modulo 256: -1 prints
      // as ff and 10 prints as 0a.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
