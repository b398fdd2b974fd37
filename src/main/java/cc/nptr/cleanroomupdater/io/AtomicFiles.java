package cc.nptr.cleanroomupdater.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Every write lands whole or not at all: it goes to a temporary sibling, which is then moved over
 * the target with an atomic, replacing move. Missing parent folders are created.
 */
public final class AtomicFiles {
    private AtomicFiles() {
    }

    public static void writeUtf8(Path target, String text) throws IOException {
        Path temporary = temporarySibling(target);
        try {
            Files.write(temporary, text.getBytes(StandardCharsets.UTF_8));
            move(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    public static void copy(Path from, Path to) throws IOException {
        Path temporary = temporarySibling(to);
        try {
            Files.copy(from, temporary, StandardCopyOption.REPLACE_EXISTING);
            move(temporary, to);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    public static void move(Path from, Path to) throws IOException {
        Files.createDirectories(to.toAbsolutePath().getParent());
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Throws when the target exists and is not a regular file, or when its folder cannot take an
     * atomic move, which is tried there on an empty probe file.
     */
    public static void requireAtomicReplace(Path target) throws IOException {
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Target is not a regular file: " + target);
        }
        Path probe = temporarySibling(target);
        Path moved = probe.resolveSibling(probe.getFileName() + ".probe");
        try {
            Files.move(probe, moved, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            throw new IOException("Atomic replace is not supported for " + target, exception);
        } finally {
            Files.deleteIfExists(probe);
            Files.deleteIfExists(moved);
        }
    }

    private static Path temporarySibling(Path target) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        return Files.createTempFile(parent, "." + target.getFileName(), ".tmp");
    }
}
