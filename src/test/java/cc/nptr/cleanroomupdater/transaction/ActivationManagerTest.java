/*
 * Drives ActivationManager over a 0.2.0 installer directory with a pending swap to 0.3.0 built by
 * TestGames.pending. The tests cover a command-line rollback that refuses a launch JSON changed
 * after the swap, recovery from a replace that left only its journal, and the boot sequence that
 * waits, then attempts, then rolls back.
 */
package cc.nptr.cleanroomupdater.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cc.nptr.cleanroomupdater.TestGames;
import cc.nptr.cleanroomupdater.runtime.UpdaterPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivationManagerTest {
    @TempDir
    Path game;

    @Test
    void rollbackRefusesHandEditedTarget() throws IOException {
        Path launchJson = TestGames.installer(game, "0.2.0");
        ActivationManager manager = TestGames.pending(game, "0.3.0");
        // The launch JSON now matches neither the old nor the staged version, so rollback must
        // throw and leave the edit in place.
        Files.writeString(launchJson, "{\"edited\":true}");

        assertThrows(IOException.class, manager::commandLineRollback);
        assertEquals("{\"edited\":true}", Files.readString(launchJson));
    }

    @Test
    void recoverInterruptedRollsBackAReplaceThatOnlyWroteItsJournal() throws IOException {
        Path launchJson = TestGames.installer(game, "0.2.0");
        ActivationManager manager = TestGames.pending(game, "0.3.0");
        UpdaterPaths paths = new UpdaterPaths(game);
        // The state of a replace stopped after its target writes, before the pending record.
        Files.move(paths.pending(), paths.journal());

        // Recovery must restore the 0.2.0 launch JSON and clear both the journal and the pending
        // record.
        manager.recoverInterrupted();

        assertEquals(TestGames.launchJson("0.2.0"), Files.readString(launchJson));
        assertFalse(Files.exists(paths.journal()));
        assertFalse(Files.exists(paths.pending()));
    }

    @Test
    void bootRecovery() throws IOException {
        Path launchJson = TestGames.installer(game, "0.2.0");
        ActivationManager manager = TestGames.pending(game, "0.3.0");
        UpdaterPaths paths = new UpdaterPaths(game);

        // The launcher has not picked up 0.3.0 yet: the record waits.
        assertEquals(ActivationManager.BootAction.WAITING, manager.beginBoot("0.2.0").action());
        // While waiting, the record and the swapped launch JSON stay as they were.
        assertEquals("0.3.0", manager.pendingVersion());
        assertEquals(TestGames.launchJson("0.3.0"), Files.readString(launchJson));

        // 0.3.0 starts but never reports healthy: the next boot rolls it back.
        assertEquals(ActivationManager.BootAction.ATTEMPTING, manager.beginBoot("0.3.0").action());
        // A second boot of 0.3.0 with no healthy mark in between counts as a failed start: the
        // launch JSON goes back to 0.2.0, and the pending record is removed.
        assertEquals(ActivationManager.BootAction.ROLLED_BACK, manager.beginBoot("0.3.0").action());
        assertEquals(TestGames.launchJson("0.2.0"), Files.readString(launchJson));
        assertFalse(Files.exists(paths.pending()));
    }
}
