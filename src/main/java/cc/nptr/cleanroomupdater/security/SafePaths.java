/*
 * Validates relative path strings and resolves them under a root. maven runs the zipEntry checks
 * before its own pattern and .jar test, and resolve throws when the normalized result leaves the
 * normalized root.
 */
package cc.nptr.cleanroomupdater.security;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

public final class SafePaths {
  /**
   * Needs two or more slash-separated segments of letters, digits, dot, underscore, plus or
   * hyphen, so "b.jar" fails and "a/b.jar" passes.
   */
  private static final Pattern MAVEN_PATH =
      Pattern.compile("[A-Za-z0-9_.+\\-]+(?:/[A-Za-z0-9_.+\\-]+)+");

  private SafePaths() {}

  public static String zipEntry(String name) {
    if (name == null
        || name.isEmpty()
        || name.startsWith("/")
        || name.startsWith("\\")
        || name.indexOf('\\') >= 0
        || name.indexOf('\0') >= 0
        || name.matches("^[A-Za-z]:.*")) {
      throw new IllegalArgumentException("Unsafe ZIP path: " + name);
    }
    // The -1 limit keeps trailing empty strings, so "a/" and "a//b" both yield an empty segment
    // and are rejected.
    for (String segment : name.split("/", -1)) {
      if (segment.equals(".") || segment.equals("..") || segment.isEmpty()) {
        throw new IllegalArgumentException("Unsafe ZIP path: " + name);
      }
    }
    return name;
  }

  public static String maven(String path) {
    zipEntry(path);
    if (!MAVEN_PATH.matcher(path).matches() || !path.endsWith(".jar")) {
      throw new IllegalArgumentException("Unsafe Maven artifact path: " + path);
    }
    return path;
  }

  public static Path resolve(Path root, String relative) {
    Path normalizedRoot = root.toAbsolutePath().normalize();
    Path result = normalizedRoot.resolve(relative.replace('/', File.separatorChar)).normalize();
    // Path.startsWith compares whole name elements, so a sibling such as root2 does not pass as
    // inside root.
    if (!result.startsWith(normalizedRoot)) throw new IllegalArgumentException("Path escapes root");
    return result;
  }
}
