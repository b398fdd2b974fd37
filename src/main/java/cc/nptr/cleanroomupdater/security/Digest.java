/*
 * Holds an expected SHA-256 as 32 bytes parsed from hex, and compares a computed hash against it.
 */
package cc.nptr.cleanroomupdater.security;

import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * An expected SHA-256, written as 64 hex digits.
 */
public final class Digest {
  private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");
  private final byte[] value;

  private Digest(byte[] value) {
    this.value = value;
  }

  public static Digest parseSha256(String hex) {
    if (hex == null || !SHA256.matcher(hex).matches()) {
      throw new IllegalArgumentException("Invalid SHA-256 digest");
    }
    byte[] value = new byte[32];
    for (int i = 0; i < value.length; i++) {
      // Each pair of hex digits becomes one byte: "ff" parses to 255, which the cast wraps to -1.
      value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return new Digest(value);
  }

  /**
   * Compares in constant time.
   */
  public boolean matches(byte[] actual) {
    // isEqual also returns false when the lengths differ, so a hash of another size never matches.
    return MessageDigest.isEqual(value, actual);
  }
}
