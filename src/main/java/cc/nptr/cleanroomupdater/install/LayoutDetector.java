/*
 * Works out whether the game directory belongs to an MMC-style instance or a standard installer
 * layout. detect looks for mmc-pack.json beside the game directory first. Otherwise it takes the
 * --version launch argument and probes up to three candidate roots with findInstaller, which
 * scores candidate version JSON files through inspect and keeps the best one. Exactly one root
 * must produce a match, or detection fails with an IOException.
 */
package cc.nptr.cleanroomupdater.install;

import cc.nptr.cleanroomupdater.json.Jsons;
import cc.nptr.cleanroomupdater.packageinfo.PackagePlan;
import cc.nptr.cleanroomupdater.security.SafePaths;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LayoutDetector {
    public DetectedLayout detect(Path gameDir, Map<String, String> launchArguments)
            throws IOException {
        Path game = gameDir.toAbsolutePath().normalize();
        Path parent = game.getParent();

        // An mmc-pack.json in the parent wins outright, and the MMC layout gets no version id and
        // no JSON path.
        if (parent != null
                && Files.isRegularFile(parent.resolve("mmc-pack.json"))) {
            return new DetectedLayout(PackagePlan.Kind.MMC, parent, null);
        }

        String id = launchArguments == null
                ? null : launchArguments.get("--version");
        // The id is later resolved as a directory name under versions, so only letters, digits,
        // dot, underscore, plus and hyphen are accepted; a missing argument fails the same way.
        if (id == null || !id.matches("[A-Za-z0-9._+\\-]+")) {
            throw new IOException("Cannot identify a standard installer version id");
        }

        // The linked set keeps probe order and drops duplicates. Example: game /mc/versions/cr has
        // parent /mc/versions, so the roots are /mc/versions/cr, /mc/versions and /mc.
        Set<Path> roots = new LinkedHashSet<Path>();
        roots.add(game);
        if (parent != null) {
            roots.add(parent);
        }
        if (parent != null
                && parent.getFileName() != null
                && "versions".equalsIgnoreCase(
                        parent.getFileName().toString())
                && parent.getParent() != null) {
            roots.add(parent.getParent());
        }

        List<InstallerMatch> matches = new ArrayList<InstallerMatch>();
        for (Path root : roots) {
            InstallerMatch match = findInstaller(root, game, id);
            if (match != null) {
                matches.add(match);
            }
        }

        if (matches.size() != 1) {
            throw new IOException(matches.isEmpty()
                    ? "Cannot identify a standard installer layout"
                    : "Ambiguous installer layout");
        }
        InstallerMatch match = matches.get(0);
        return new DetectedLayout(
                PackagePlan.Kind.INSTALLER,
                match.root,
                match.metadataId,
                match.relativeJson);
    }

    private static InstallerMatch findInstaller(
            Path root,
            Path gameDir,
            String launchId) throws IOException {
        if (!Files.isDirectory(root.resolve("libraries"))
                || !Files.isDirectory(root.resolve("versions"))) {
            return null;
        }

        Set<Path> versionDirectories = new LinkedHashSet<Path>();
        // Two places are scanned: versions/<launch id> under the root, and the game directory
        // itself when it sits directly in that versions directory; the set scans a directory only
        // once when both are the same.
        Path namedDirectory = root.resolve("versions").resolve(launchId);
        if (Files.isDirectory(namedDirectory)) {
            versionDirectories.add(namedDirectory);
        }
        Path versions = root.resolve("versions").toAbsolutePath().normalize();
        if (gameDir.getParent() != null
                && gameDir.getParent()
                        .toAbsolutePath()
                        .normalize()
                        .equals(versions)) {
            versionDirectories.add(gameDir);
        }

        List<InstallerMatch> matches = new ArrayList<InstallerMatch>();
        for (Path directory : versionDirectories) {
            try (DirectoryStream<Path> jsonFiles =
                    Files.newDirectoryStream(directory, "*.json")) {
                for (Path versionJson : jsonFiles) {
                    InstallerMatch match = inspect(root, versionJson, launchId);
                    if (match != null) {
                        matches.add(match);
                    }
                    // The cap counts accepted matches, not files, so the 65th match aborts
                    // detection.
                    if (matches.size() > 64) {
                        throw new IOException("Too many candidate version JSON files");
                    }
                }
            }
        }

        if (matches.isEmpty()) {
            return null;
        }

        // Keeps the highest score and flags a tie only at the current best; a later higher score
        // clears the flag. Example: scores 1, 1, 3 select the 3, while 3, 2, 3 is ambiguous.
        int best = -1;
        InstallerMatch selected = null;
        boolean ambiguous = false;
        for (InstallerMatch match : matches) {
            if (match.score > best) {
                best = match.score;
                selected = match;
                ambiguous = false;
            } else if (match.score == best) {
                ambiguous = true;
            }
        }
        if (ambiguous) {
            throw new IOException("Ambiguous Cleanroom launch JSON files under " + root);
        }
        return selected;
    }

    private static InstallerMatch inspect(
            Path root,
            Path versionJson,
            String launchId) {
        try {
            // Any failure while reading this file, including JSON values of the wrong type, lands
            // in the catch below and skips the file instead of failing detection.
            JsonObject json = Jsons.readObject(versionJson);
            if (!json.has("libraries") || !json.get("libraries").isJsonArray()) {
                return null;
            }

            boolean hasCleanroom = false;
            for (JsonElement element : json.getAsJsonArray("libraries")) {
                if (!element.isJsonObject()
                        || !element.getAsJsonObject().has("name")) {
                    continue;
                }
                String name = element.getAsJsonObject()
                        .get("name")
                        .getAsString();
                // Only the first com.cleanroommc:cleanroom entry is judged; the loop breaks once
                // it passes.
                if (!name.startsWith("com.cleanroommc:cleanroom:")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a name ending in a colon yields an
                // extra part. Only three parts, or four ending in universal, are accepted; any
                // other form rejects the whole file.
                String[] parts = name.split(":", -1);
                if (parts.length != 3
                        && (parts.length != 4 || !"universal".equals(parts[3]))) {
                    return null;
                }
                String classifier = parts.length == 4
                        ? "-" + parts[3] : "";
                // Maven layout: com.cleanroommc:cleanroom:0.2.0:universal maps to
                // com/cleanroommc/cleanroom/0.2.0/cleanroom-0.2.0-universal.jar, which must
                // already exist under libraries.
                String path = parts[0].replace('.', '/') + "/"
                        + parts[1] + "/" + parts[2] + "/"
                        + parts[1] + "-" + parts[2] + classifier + ".jar";
                if (!Files.isRegularFile(SafePaths.resolve(
                        root.resolve("libraries"), path))) {
                    return null;
                }
                hasCleanroom = true;
                break;
            }
            if (!hasCleanroom) {
                return null;
            }

            // Falls back to the launch id when the JSON has no primitive id; the result must pass
            // the same character check.
            String metadataId = json.has("id")
                    && json.get("id").isJsonPrimitive()
                    ? json.get("id").getAsString() : launchId;
            if (!metadataId.matches("[A-Za-z0-9._+\\-]+")) {
                return null;
            }
            String fileName = versionJson.getFileName().toString();
            // The directory glob only yields names ending in .json, so stripping five characters
            // leaves the base name.
            String baseName = fileName.substring(
                    0, fileName.length() - ".json".length());
            // Prefer a JSON whose id, then file name, then jar matches the launch id
            int score = metadataId.equals(launchId) ? 3
                    : baseName.equals(launchId) ? 2
                    : json.has("jar")
                            && launchId.equals(json.get("jar").getAsString())
                    ? 1 : 0;
            // The relative path uses forward slashes, e.g. versions/cr/cr.json, so it reads the
            // same on Windows and Unix.
            String relative = root.toAbsolutePath().normalize()
                    .relativize(versionJson.toAbsolutePath().normalize())
                    .toString().replace('\\', '/');
            return new InstallerMatch(
                    root.toAbsolutePath().normalize(),
                    metadataId,
                    relative,
                    score);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static final class InstallerMatch {
        private final Path root;
        private final String metadataId;
        private final String relativeJson;
        private final int score;

        private InstallerMatch(
                Path root,
                String metadataId,
                String relativeJson,
                int score) {
            this.root = root;
            this.metadataId = metadataId;
            this.relativeJson = relativeJson;
            this.score = score;
        }
    }
}
