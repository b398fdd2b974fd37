package cc.nptr.cleanroomupdater.packageinfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class PackageValidator {
    /**
     * The string must start with a letter or digit, followed by up to 127 letters, digits, '.',
     * '+', '_' or '-'. That allows at most 128 characters and no slashes.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z][0-9A-Za-z.+_-]{0,127}");

    public PackagePlan installer(Path archive, String version, Platform platform) throws IOException {
        // This runs before the try, so a bad version escapes as IllegalArgumentException rather
        // than IOException.
        validateVersion(version);
        // The whole archive is scanned before any entry is parsed.
        ZipGuard.validate(archive);
        try (ZipContents zip = new ZipContents(archive)) {
            JsonObject info = zip.json("version.json");
            LibrarySpec universal = findUniversal(info, version);
            // For a library path "com/x/y.jar" the entry is "maven/com/x/y.jar".
            String entry = "maven/" + universal.path();
            Map<String, JsonObject> metadata = new LinkedHashMap<>();
            metadata.put("version.json", info);
            return new PackagePlan(PackagePlan.Kind.INSTALLER, version, archive,
                    Collections.singletonList(universal), universal, entry, metadata);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid installer package", exception);
        }
    }

    public PackagePlan mmc(Path archive, String version, Platform platform) throws IOException {
        validateVersion(version);
        ZipGuard.validate(archive);
        try (ZipContents zip = new ZipContents(archive)) {
            Map<String, JsonObject> metadata = new LinkedHashMap<>();
            metadata.put("mmc-pack.json", zip.json("mmc-pack.json"));
            // Each entry under patches/ that ends in .json is parsed and stored under its full
            // entry name.
            for (String name : zip.files()) {
                if (name.startsWith("patches/") && name.endsWith(".json")) {
                    metadata.put(name, zip.json(name));
                }
            }
            return new PackagePlan(PackagePlan.Kind.MMC, version, archive,
                    Collections.<LibrarySpec>emptyList(), null, null, metadata);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid MMC package", exception);
        }
    }

    /**
     * Returns the first entry named exactly the coordinate or its ":universal" form. Malformed
     * entries are skipped rather than failing, but the matched entry must still pass
     * LibrarySpec.parse.
     */
    private static LibrarySpec findUniversal(JsonObject info, String version) throws IOException {
        String coordinate = "com.cleanroommc:cleanroom:" + version;
        if (!info.has("libraries") || !info.get("libraries").isJsonArray()) {
            throw new IOException("Missing libraries array");
        }
        for (JsonElement element : info.getAsJsonArray("libraries")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            if (!object.has("name") || !object.get("name").isJsonPrimitive()) {
                continue;
            }
            String name = object.get("name").getAsString();
            if (name.equals(coordinate) || name.equals(coordinate + ":universal")) {
                return LibrarySpec.parse(object);
            }
        }
        throw new IOException("Missing Cleanroom universal library");
    }

    private static void validateVersion(String version) {
        // null is rejected here as well, before the pattern is applied.
        if (version == null || !VERSION.matcher(version).matches()) {
            throw new IllegalArgumentException("Unsafe version string");
        }
    }
}
