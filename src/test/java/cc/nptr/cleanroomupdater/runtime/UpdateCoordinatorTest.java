/*
 * Runs the whole update job against a local download API server that offers a 0.3.0 release in two
 * archive forms: an installer jar holding version.json and the universal jar, and an mmc zip
 * holding a pack file, a patch and the library. Each test builds a game directory, calls offer to
 * start the server with a version and a publish time, then calls update to run one
 * UpdateCoordinator pass and read the resulting state. The tests then check what landed on disk:
 * library files, rewritten launch metadata, the pending record and its backups, or that nothing
 * changed.
 */
package cc.nptr.cleanroomupdater.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.nptr.cleanroomupdater.TestGames;
import cc.nptr.cleanroomupdater.json.Jsons;
import cc.nptr.cleanroomupdater.transaction.ActivationManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.DownloadApiStandIn;

/** The update job against the download API stand-in, which listens on port 443. */
class UpdateCoordinatorTest {
    private static final String OLD = "0.2.0";
    private static final String NEW = "0.3.0";
    /**
     * Thirty days back is past the default 7-day cooldown, so a release published then is eligible
     * at once.
     */
    private static final Instant LAST_MONTH = Instant.now().minus(30, ChronoUnit.DAYS);
    private static final byte[] UNIVERSAL = "universal jar".getBytes(StandardCharsets.UTF_8);
    private static final String RELEASE_PATCH = "{\"uid\":\"com.cleanroommc\",\"version\":\"" + NEW + "\"}";

    @TempDir
    Path dir;
    /**
     * JUnit makes a new test instance for each test, so this status is fresh per test, and
     * repeated update calls within one test overwrite its state.
     */
    private final UpdateStatus status = new UpdateStatus();
    private HttpsServer server;

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String releaseVersionJson() throws Exception {
        // The library entry lists the SHA-1 in hex and the length, both taken from UNIVERSAL
        // itself, so the jar shipped in the archives agrees with the metadata.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(UNIVERSAL));
        return "{\"id\":\"" + NEW + "\",\"libraries\":[{\"name\":\"com.cleanroommc:cleanroom:" + NEW + ":universal\","
                + "\"downloads\":{\"artifact\":{\"sha1\":\"" + sha1 + "\",\"size\":" + UNIVERSAL.length + "}}}]}";
    }

    /** Builds both release files and has the stand-in offer them. */
    private Path offer(String version, Instant publishedAt) throws Exception {
        // The server listens on port 443, so the previous one is stopped before another can bind
        // to it.
        if (server != null) {
            server.stop(0);
        }
        // LinkedHashMap keeps the entry order in the written archives.
        Map<String, byte[]> installer = new LinkedHashMap<>();
        installer.put("version.json", releaseVersionJson().getBytes(StandardCharsets.UTF_8));
        installer.put("maven/com/cleanroommc/cleanroom/" + NEW + "/cleanroom-" + NEW + "-universal.jar", UNIVERSAL);
        Map<String, byte[]> mmc = new LinkedHashMap<>();
        mmc.put("mmc-pack.json", ("{\"components\":[" + RELEASE_PATCH + "]}").getBytes(StandardCharsets.UTF_8));
        mmc.put("patches/com.cleanroommc.json", RELEASE_PATCH.getBytes(StandardCharsets.UTF_8));
        mmc.put("libraries/cleanroom-" + NEW + ".jar", UNIVERSAL);
        Path installerJar = TestGames.zip(dir.resolve("release/cleanroom-installer.jar"), installer);
        Path mmcZip = TestGames.zip(dir.resolve("release/cleanroom-mmc.zip"), mmc);
        server = DownloadApiStandIn.start(version, installerJar, mmcZip, publishedAt);
        return installerJar;
    }

    /** Runs one update check on the game directory as UpdaterRuntime sets it up. */
    private UpdateStatus.State update(Path gameDir) throws IOException {
        // The running version is set to OLD through the system property before each pass, so every
        // check compares against 0.2.0.
        System.setProperty("cleanroom.version", OLD);
        UpdaterPaths paths = new UpdaterPaths(gameDir);
        paths.create();
        // The launch args give --version the test id, which names the versions folder that holds
        // the launch JSON.
        new UpdateCoordinator(paths, Map.of("--version", TestGames.ID), new ActivationManager(paths), status,
                LogManager.getLogger("Cleanroom Updater")).run();
        return status.state();
    }

    @Test
    void stagesReleaseForInstallerLayout() throws Exception {
        Path game = dir.resolve("game");
        Path launchJson = TestGames.installer(game, OLD);
        offer(NEW, LAST_MONTH);

        // The status message is the assertion's failure text, so a wrong state shows why.
        assertEquals(UpdateStatus.State.READY, update(game), status.message());
        // The installer layout needs a launcher restart; the mmc layout below does not.
        assertTrue(status.launcherRestartRequired());
        assertArrayEquals(UNIVERSAL, Files.readAllBytes(
                game.resolve("libraries/com/cleanroommc/cleanroom/" + NEW + "/cleanroom-" + NEW + "-universal.jar")));
        JsonObject expected = Jsons.parseObject(new StringReader(releaseVersionJson()), "release");
        // The installed launch JSON is the release's version.json with only its id swapped for the
        // local version id.
        expected.addProperty("id", TestGames.ID);
        assertEquals(expected, Jsons.readObject(launchJson));
        UpdaterPaths paths = new UpdaterPaths(game);
        JsonObject pending = Jsons.readObject(paths.pending());
        assertEquals("PENDING", pending.get("state").getAsString());
        // Backups are kept per record id, under the same relative path as the file they replaced.
        Path backup = paths.backups().resolve(pending.get("id").getAsString()).resolve(TestGames.LAUNCH_JSON);
        assertEquals(TestGames.launchJson(OLD), Files.readString(backup));
    }

    @Test
    void stagesReleaseForMmcLayout() throws Exception {
        Path instance = dir.resolve("instance");
        Files.createDirectories(instance.resolve("patches"));
        // The pack has an extra local field and an empty component list, so the test can see which
        // parts are kept and which are replaced.
        Files.writeString(instance.resolve("mmc-pack.json"), "{\"components\":[],\"local\":true}");
        Files.writeString(instance.resolve("patches/com.cleanroommc.json"), "{\"version\":\"" + OLD + "\"}");
        Files.writeString(instance.resolve("patches/com.example.old.json"), "{}");
        offer(NEW, LAST_MONTH);

        // The game directory is the .minecraft folder inside the instance, while the files checked
        // sit one level up, in the instance itself.
        assertEquals(UpdateStatus.State.READY, update(instance.resolve(".minecraft")), status.message());
        assertFalse(status.launcherRestartRequired());
        JsonObject pack = Jsons.readObject(instance.resolve("mmc-pack.json"));
        // Fields outside components survive the rewrite, while the component list now carries the
        // release's version.
        assertTrue(pack.get("local").getAsBoolean());
        assertEquals(NEW, pack.getAsJsonArray("components").get(0).getAsJsonObject().get("version").getAsString());
        assertEquals(NEW, Jsons.readObject(instance.resolve("patches/com.cleanroommc.json")).get("version").getAsString());
        // A patch file that the release does not ship is removed.
        assertFalse(Files.exists(instance.resolve("patches/com.example.old.json")));
        assertArrayEquals(UNIVERSAL, Files.readAllBytes(instance.resolve("libraries/cleanroom-" + NEW + ".jar")));
    }

    @Test
    void branchesThatStageNothing() throws Exception {
        Path game = dir.resolve("game");
        Path launchJson = TestGames.installer(game, OLD);
        UpdaterPaths paths = new UpdaterPaths(game);
        paths.create();

        // No stand-in runs yet, so any request would end FAILED.
        Files.writeString(paths.config(), "{\"enabled\":false}");
        // With enabled false, the pass must end DISABLED even though nothing is listening yet.
        assertEquals(UpdateStatus.State.DISABLED, update(game));
        Files.delete(paths.config());

        // Offering the installed version gives UP_TO_DATE.
        offer(OLD, LAST_MONTH);
        assertEquals(UpdateStatus.State.UP_TO_DATE, update(game));

        Path installer = offer(NEW, LAST_MONTH);
        // The installer is overwritten after offer built it, so the pass must end FAILED, with the
        // launch JSON untouched and no pending record.
        Files.writeString(installer, "not the file the digest was taken from");
        assertEquals(UpdateStatus.State.FAILED, update(game));
        assertEquals(TestGames.launchJson(OLD), Files.readString(launchJson));
        assertFalse(Files.exists(paths.pending()));
    }

    @Test
    void forceUpdateOnceSkipsTheCooldownOnce() throws Exception {
        Path game = dir.resolve("game");
        TestGames.installer(game, OLD);
        UpdaterPaths paths = new UpdaterPaths(game);
        // Published just now, the release is inside the default 7-day cooldown, so the first pass
        // stages nothing.
        offer(NEW, Instant.now());

        assertEquals(UpdateStatus.State.UP_TO_DATE, update(game));
        assertFalse(Files.exists(paths.pending()));

        // With the flag set, the same offer becomes READY, and the flag is saved back as false
        // afterwards, so it takes effect once.
        Files.writeString(paths.config(), "{\"force_update_once\":true}");
        assertEquals(UpdateStatus.State.READY, update(game), status.message());
        assertFalse(UpdaterConfig.load(paths).forceUpdateOnce());
    }
}
