/*
 * Downloads an artifact to a staging path and keeps it only once its SHA-256 matches the expected
 * digest. download writes into a sibling ".part" file through downloadOnce, which streams the HTTP
 * body to disk while hashing it and compares the byte count with the declared length. On success
 * AtomicFiles.move puts the part file onto the staging path. Any IOException deletes the part file
 * and triggers one more attempt.
 */
package cc.nptr.cleanroomupdater.net;

import cc.nptr.cleanroomupdater.io.AtomicFiles;
import cc.nptr.cleanroomupdater.security.Digest;
import cc.nptr.cleanroomupdater.security.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class ArtifactDownloader {
    public Path download(HttpSource source, Digest expected, Path staging) throws IOException {
        // For a staging file "lib.jar" the temporary file is "lib.jar.part" in the same directory.
        Path part = staging.resolveSibling(staging.getFileName() + ".part");
        IOException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            // Cleared first because CREATE_NEW in downloadOnce fails if a part file is left over.
            Files.deleteIfExists(part);
            try {
                downloadOnce(source, expected, part);
                AtomicFiles.move(part, staging);
                return staging;
            } catch (IOException exception) {
                last = exception;
                Files.deleteIfExists(part);
            }
        }
        // Reached only after both attempts fail; the last failure is kept as the cause.
        throw new IOException("Artifact failed verification after one retry", last);
    }

    private void downloadOnce(HttpSource source, Digest expected, Path part) throws IOException {
        Files.createDirectories(part.toAbsolutePath().normalize().getParent());
        MessageDigest digest = Hashing.digest("SHA-256");
        long count = 0L;
        try (HttpSource.Response response = source.open();
             InputStream input = response.input();
             OutputStream output = Files.newOutputStream(part,
                     StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                count += read;
            }
            // A negative content length means the length is unknown, so the truncation check is
            // skipped.
            if (response.contentLength() >= 0L && count != response.contentLength()) {
                throw new IOException("Truncated download");
            }
        }
        // The hash is checked after the streams close, so on a mismatch download still finds a
        // complete part file to delete.
        if (!expected.matches(digest.digest())) {
            throw new IOException("SHA-256 mismatch");
        }
    }
}
