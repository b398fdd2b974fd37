/*
 * Checks how UpdaterConfig.load handles a missing file and an out-of-range value.
 */
package cc.nptr.cleanroomupdater.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterConfigTest {
    @TempDir
    Path game;

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        UpdaterPaths paths = new UpdaterPaths(game);
        // The first load creates the file, and the second reads it back, so the asserted values
        // are the defaults as written to disk: enabled, a 7-day cooldown, and no forced update.
        UpdaterConfig.load(paths);
        assertTrue(Files.isRegularFile(paths.config()));
        UpdaterConfig written = UpdaterConfig.load(paths);
        assertTrue(written.enabled());
        assertEquals(7, written.cooldownDays());
        assertFalse(written.forceUpdateOnce());
    }

    @Test
    void outOfRangeValueFails() throws Exception {
        UpdaterPaths paths = new UpdaterPaths(game);
        paths.create();
        // 366 is one past the 365-day maximum that the config screen test reaches, and load
        // rejects it with an exception.
        Files.writeString(paths.config(), "{\"cooldown_days\": 366}");
        assertThrows(IllegalArgumentException.class, () -> UpdaterConfig.load(paths));
    }
}
