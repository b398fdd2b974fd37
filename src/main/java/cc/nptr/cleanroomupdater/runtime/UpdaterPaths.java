/*
 * Derives every updater file and directory location from the game directory, all under
 * config/cleanroom-updater. The accessors only compute paths, while create makes the directories,
 * leaving files such as the config, lock and transaction records to other code.
 */
package cc.nptr.cleanroomupdater.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdaterPaths {
    private final Path gameDir;
    private final Path root;

    public UpdaterPaths(Path gameDir) {
        // The game directory is resolved against the working directory once, here, so every
        // derived path is absolute and normalized.
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.root = this.gameDir.resolve("config").resolve("cleanroom-updater");
    }

    /**
     * createDirectories does not fail on directories that already exist, so this can run on every
     * boot.
     */
    public void create() throws IOException {
        Files.createDirectories(root);
        Files.createDirectories(downloads());
        Files.createDirectories(staging());
        Files.createDirectories(backups());
        Files.createDirectories(transactions());
    }

    public Path gameDir() {
        return gameDir;
    }

    public Path root() {
        return root;
    }

    public Path config() {
        return root.resolve("config.json");
    }

    public Path downloads() {
        return root.resolve("downloads");
    }

    public Path staging() {
        return root.resolve("staging");
    }

    public Path backups() {
        return root.resolve("backups");
    }

    public Path transactions() {
        return root.resolve("transactions");
    }

    /**
     * Both transaction records sit in the transactions directory that create makes.
     */
    public Path pending() {
        return transactions().resolve("pending_activation.json");
    }

    public Path journal() {
        return transactions().resolve("active_transaction.json");
    }

    public Path lock() {
        return root.resolve("instance.lock");
    }
}
