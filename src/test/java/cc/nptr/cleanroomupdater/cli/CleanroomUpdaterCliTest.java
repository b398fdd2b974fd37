/*
 * Runs the command-line entry point with --rollback and a game directory over a pending 0.3.0
 * activation. It expects the 0.2.0 launch JSON to be back, with no pending record left.
 */
package cc.nptr.cleanroomupdater.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cc.nptr.cleanroomupdater.TestGames;
import cc.nptr.cleanroomupdater.runtime.UpdaterPaths;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanroomUpdaterCliTest {
    @Test
    void rollbackRestoresThePreviousLaunchMetadata(@TempDir Path game) throws Exception {
        Path launchJson = TestGames.installer(game, "0.2.0");
        TestGames.pending(game, "0.3.0");

        CleanroomUpdaterCli.main(new String[] {"--rollback", game.toString()});

        assertEquals(TestGames.launchJson("0.2.0"), Files.readString(launchJson));
        assertFalse(Files.exists(new UpdaterPaths(game).pending()));
    }
}
