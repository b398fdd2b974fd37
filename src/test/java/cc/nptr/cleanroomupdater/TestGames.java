/*
 * Builds the files the tests run against: an installer-style game directory with a launch JSON and
 * a library jar, a pending activation made through the real ActivationManager, and zip archives
 * made from maps of names to bytes. installer and launchJson share one JSON shape, so a test can
 * compare a file with launchJson(version) to see which version is active.
 */
package cc.nptr.cleanroomupdater;

import cc.nptr.cleanroomupdater.runtime.UpdaterPaths;
import cc.nptr.cleanroomupdater.transaction.ActivationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Game directories and archives that the tests build. */
public final class TestGames {
    public static final String ID = "1.12.2-cleanroom";
    public static final String LAUNCH_JSON = "versions/" + ID + "/" + ID + ".json";

    private TestGames() {
    }

    /** A standard installer layout whose launch JSON names Cleanroom {@code version}, with its jar. */
    public static Path installer(Path gameDir, String version) throws IOException {
        // The jar sits at the Maven path of com.cleanroommc:cleanroom:<version>; its three bytes
        // are only content to find, not a working jar.
        Path jar = gameDir.resolve("libraries/com/cleanroommc/cleanroom/" + version + "/cleanroom-" + version + ".jar");
        Files.createDirectories(jar.getParent());
        Files.write(jar, new byte[] {1, 2, 3});
        Path json = gameDir.resolve(LAUNCH_JSON);
        Files.createDirectories(json.getParent());
        // Files.writeString returns the path it wrote, so callers get the launch JSON path back.
        return Files.writeString(json, launchJson(version));
    }

    public static String launchJson(String version) {
        return "{\"id\":\"" + ID + "\",\"libraries\":[{\"name\":\"com.cleanroommc:cleanroom:" + version + "\"}]}";
    }

    /** Swaps in the launch JSON of {@code version} through ActivationManager.replace, as the update does. */
    public static ActivationManager pending(Path gameDir, String version) throws IOException {
        UpdaterPaths paths = new UpdaterPaths(gameDir);
        paths.create();
        // The staged file goes in the updater's staging folder, which paths.create makes first.
        Path staged = Files.writeString(paths.staging().resolve("next.json"), launchJson(version));
        ActivationManager manager = new ActivationManager(paths);
        // The map keys are paths relative to gameDir, and the values are staged files; the manager
        // is returned so a test can drive boot or rollback on the same record.
        manager.replace("INSTALLER", version, gameDir, Map.of(LAUNCH_JSON, staged));
        return manager;
    }

    public static Path zip(Path file, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(output)) {
            // Entries are written in the map's iteration order, so callers pass a LinkedHashMap
            // when order matters; ZipOutputStream throws on a repeated name.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }
}
