/*
 * Describes one library download read from a JSON entry: its Maven coordinate, relative path,
 * optional URL, SHA-1 and size. parse reads the entry's downloads.artifact object, using an
 * explicit path when one is present or deriving one from the coordinate. applies evaluates the
 * entry's rules list against a Platform to decide whether the library is used there. Instances are
 * immutable and are created only through parse.
 */
package cc.nptr.cleanroomupdater.packageinfo;

import cc.nptr.cleanroomupdater.json.Jsons;
import cc.nptr.cleanroomupdater.security.SafePaths;
import cc.nptr.cleanroomupdater.security.UrlPolicy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.regex.Pattern;

public final class LibrarySpec {
    /**
     * Only lowercase 40-character hex is accepted, so uppercase digests are rejected.
     */
    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");
    private final String coordinate;
    private final String path;
    private final URI url;
    private final String sha1;
    private final long size;

    private LibrarySpec(String coordinate, String path, URI url, String sha1, long size) {
        this.coordinate = coordinate;
        this.path = path;
        this.url = url;
        this.sha1 = sha1;
        this.size = size;
    }

    public static LibrarySpec parse(JsonObject object) {
        String coordinate = Jsons.requiredString(object, "name");
        if (!object.has("downloads") || !object.get("downloads").isJsonObject()) {
            throw new IllegalArgumentException("Library downloads missing: " + coordinate);
        }
        JsonObject downloads = object.getAsJsonObject("downloads");
        if (!downloads.has("artifact") || !downloads.get("artifact").isJsonObject()) {
            throw new IllegalArgumentException("Library artifact missing: " + coordinate);
        }
        JsonObject artifact = downloads.getAsJsonObject("artifact");
        // An explicit path wins; otherwise coordinatePath builds one. Both go through
        // SafePaths.maven.
        String path = artifact.has("path")
                ? SafePaths.maven(Jsons.requiredString(artifact, "path"))
                : coordinatePath(coordinate);
        String sha1 = Jsons.requiredString(artifact, "sha1");
        if (!SHA1.matcher(sha1).matches()) {
            throw new IllegalArgumentException("Invalid SHA-1: " + coordinate);
        }
        long size = Jsons.requiredLong(artifact, "size");
        // A url that is missing, non-primitive or empty yields a null url, so users of url() must
        // handle a library without one.
        String raw = artifact.has("url") && artifact.get("url").isJsonPrimitive()
                ? artifact.get("url").getAsString() : "";
        URI url = raw.isEmpty() ? null : UrlPolicy.library(raw);
        return new LibrarySpec(coordinate, path, url, sha1, size);
    }

    /**
     * Rules run in order and the last matching rule decides. With rules [allow, disallow for
     * os.name osx], an osx platform gets false and every other platform gets true. A rules array
     * in which no rule matches gives false; an entry with no rules field gives true.
     */
    public static boolean applies(JsonObject object, Platform platform) {
        if (!object.has("rules")) {
            return true;
        }
        JsonArray rules = object.getAsJsonArray("rules");
        boolean applies = false;
        for (JsonElement element : rules) {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("Invalid library rule");
            }
            JsonObject rule = element.getAsJsonObject();
            boolean matches = true;
            if (rule.has("os")) {
                JsonObject os = rule.getAsJsonObject("os");
                if (os.has("name")) {
                    matches &= os.get("name").getAsString().equals(platform.os());
                }
                if (os.has("arch")) {
                    // The platform's arch is the subject, and the rule's arch string is treated as
                    // a regular expression.
                    matches &= platform.arch().matches(os.get("arch").getAsString());
                }
                if (os.has("version")) {
                    // The version rule is a regular expression matched against this JVM's
                    // os.version, not against the Platform passed in.
                    matches &= System.getProperty("os.version", "").matches(os.get("version").getAsString());
                }
            }
            if (matches) {
                // Any action other than allow makes a matching rule exclude the library.
                applies = !rule.has("action") || "allow".equals(rule.get("action").getAsString());
            }
        }
        return applies;
    }

    /**
     * For "org.ow2.asm:asm:9.2" the path is "org/ow2/asm/asm/9.2/asm-9.2.jar", and
     * "g:a:v:natives@zip" gives "g/a/v/a-v-natives.zip".
     */
    private static String coordinatePath(String coordinate) {
        String body = coordinate;
        String extension = "jar";
        int at = coordinate.indexOf('@');
        if (at >= 0) {
            extension = coordinate.substring(at + 1);
            body = coordinate.substring(0, at);
        }
        // The -1 limit keeps trailing empty parts, so "a:b:" still counts as three parts.
        String[] parts = body.split(":", -1);
        if (parts.length < 3 || parts.length > 4 || extension.isEmpty()) {
            throw new IllegalArgumentException("Invalid Maven coordinate: " + coordinate);
        }
        String classifier = parts.length == 4 ? "-" + parts[3] : "";
        return SafePaths.maven(parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/"
                + parts[1] + "-" + parts[2] + classifier + "." + extension);
    }

    public String coordinate() {
        return coordinate;
    }

    public String path() {
        return path;
    }

    public URI url() {
        return url;
    }

    public String sha1() {
        return sha1;
    }

    public long size() {
        return size;
    }

    /**
     * Accepts the plain and the ":universal" coordinate for the given version, the same pair
     * PackageValidator searches for.
     */
    public boolean isCleanroom(String version) {
        return coordinate.equals("com.cleanroommc:cleanroom:" + version)
                || coordinate.equals("com.cleanroommc:cleanroom:" + version + ":universal");
    }
}
