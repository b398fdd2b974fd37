/*
 * Writes the launcher metadata that a package needs into a staging directory and returns a map
 * from each destination path, relative to the layout root, to its staged file. Installer layouts
 * get one rewritten version JSON. MMC layouts get every metadata file from the package, a merged
 * mmc-pack.json, the package's libraries/ entries and null-valued keys for old patch files.
 */
package cc.nptr.cleanroomupdater.install;

import cc.nptr.cleanroomupdater.io.AtomicFiles;
import cc.nptr.cleanroomupdater.json.Jsons;
import cc.nptr.cleanroomupdater.packageinfo.PackagePlan;
import cc.nptr.cleanroomupdater.packageinfo.ZipContents;
import cc.nptr.cleanroomupdater.security.SafePaths;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class MetadataBuilder {
    public Map<String, Path> build(
            PackagePlan plan,
            DetectedLayout layout,
            Path staging) throws IOException {
        Files.createDirectories(staging);
        if (plan.kind() == PackagePlan.Kind.INSTALLER) {
            return installer(plan, layout, staging);
        }
        return mmc(plan, layout, staging);
    }

    private Map<String, Path> installer(
            PackagePlan plan,
            DetectedLayout layout,
            Path staging) throws IOException {
        // The deep copy keeps the plan's own JSON unchanged when its id is replaced by the
        // detected version id.
        JsonObject version = plan.metadata().get("version.json").deepCopy();
        version.addProperty("id", layout.versionId());
        String relative = layout.versionJsonRelative();
        if (relative == null) {
            throw new IOException("Installer launch JSON path was not detected");
        }
        Path output = staging.resolve("version.json");
        AtomicFiles.writeUtf8(output, Jsons.GSON.toJson(version));
        Map<String, Path> result = new LinkedHashMap<String, Path>();
        // The key is the detected path of the existing launch JSON, e.g. versions/cr/cr.json,
        // which pairs the staged file with that file.
        result.put(relative, output);
        return result;
    }

    private Map<String, Path> mmc(
            PackagePlan plan,
            DetectedLayout layout,
            Path staging) throws IOException {
        JsonObject current = Jsons.readObject(layout.root().resolve("mmc-pack.json"));
        JsonObject target = plan.metadata().get("mmc-pack.json");
        // Shallow merge: each top-level key from the package replaces the installed value whole,
        // while keys found only in the installed mmc-pack.json are kept.
        for (Map.Entry<String, JsonElement> entry : target.entrySet()) {
            current.add(entry.getKey(), entry.getValue().deepCopy());
        }

        // Copying the map lets the merged pack replace the package's entry without changing
        // plan.metadata().
        Map<String, JsonObject> values = new LinkedHashMap<String, JsonObject>(
                plan.metadata());
        values.put("mmc-pack.json", current);

        Map<String, Path> result = new LinkedHashMap<String, Path>();
        for (Map.Entry<String, JsonObject> entry : values.entrySet()) {
            Path output = SafePaths.resolve(staging, entry.getKey());
            AtomicFiles.writeUtf8(output, Jsons.GSON.toJson(entry.getValue()));
            result.put(entry.getKey(), output);
        }

        try (ZipContents zip = new ZipContents(plan.archive())) {
            for (String name : zip.files()) {
                if (!name.startsWith("libraries/")) {
                    continue;
                }
                // Archive entries keep their zip path as key, e.g. libraries/x.jar, and overwrite
                // any earlier value under the same name.
                Path output = SafePaths.resolve(staging, name);
                zip.extract(name, output);
                result.put(name, output);
            }
        }

        // Existing patch JSONs not provided by the package are marked for removal
        Path patches = layout.root().resolve("patches");
        if (Files.isDirectory(patches)) {
            try (Stream<Path> files = Files.walk(patches)) {
                for (Path patch : (Iterable<Path>) files.filter(
                        Files::isRegularFile)::iterator) {
                    String relative = layout.root()
                            .relativize(patch).toString().replace('\\', '/');
                    // The relative key uses forward slashes so that it compares with the package's
                    // metadata keys; non-JSON files never enter the map.
                    if (relative.endsWith(".json") && !values.containsKey(relative)) {
                        result.put(relative, null);
                    }
                }
            }
        }
        return result;
    }
}
