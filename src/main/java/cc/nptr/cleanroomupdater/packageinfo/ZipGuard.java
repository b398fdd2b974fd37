/*
 * Rejects ZIP archives that are unsafe or inconsistent before other code reads them. validate
 * walks the entries once, checks each name through SafePaths.zipEntry and refuses duplicates. It
 * then fully decompresses each file entry to count its real bytes and recompute its CRC-32. It
 * stops as soon as the entry count, a single entry's size or the running total passes the limits
 * below.
 */
package cc.nptr.cleanroomupdater.packageinfo;

import cc.nptr.cleanroomupdater.security.SafePaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipGuard {
    /**
     * Limits are 256 MiB per decompressed entry and 1 GiB across all entries; the entry count
     * includes directories.
     */
    public static final long MAX_ENTRY_BYTES = 256L * 1024L * 1024L;
    public static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;
    public static final int MAX_ENTRIES = 20_000;

    private ZipGuard() {
    }

    public static void validate(Path archive) throws IOException {
        long total = 0L;
        int entries = 0;
        Set<String> names = new HashSet<String>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                entries++;
                if (entries > MAX_ENTRIES) {
                    throw new IOException("ZIP has too many entries");
                }
                String rawName = entry.getName();
                String name;
                try {
                    if (entry.isDirectory()) {
                        // A directory name must end in '/' and be longer than "/" alone. The slash
                        // is stripped for checking and added back afterwards.
                        if (!rawName.endsWith("/") || rawName.length() == 1) {
                            throw new IllegalArgumentException("Unsafe ZIP directory path: " + rawName);
                        }
                        name = SafePaths.zipEntry(rawName.substring(0, rawName.length() - 1)) + "/";
                    } else {
                        name = SafePaths.zipEntry(rawName);
                    }
                } catch (IllegalArgumentException exception) {
                    // Path errors are rethrown as IOException so they surface the same way as the
                    // other checks.
                    throw new IOException(exception.getMessage(), exception);
                }
                // Names are compared in their checked form, so a name repeated within the archive
                // is refused.
                if (!names.add(name)) {
                    throw new IOException("Duplicate ZIP entry: " + name);
                }
                if (entry.isDirectory()) {
                    continue;
                }
                // The declared size is only a first check; the loop below counts the actual bytes,
                // which the header may understate.
                if (entry.getSize() > MAX_ENTRY_BYTES) {
                    throw new IOException("ZIP entry is too large: " + name);
                }
                CRC32 crc = new CRC32();
                long entryTotal = 0L;
                try (InputStream input = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        if (read == 0) {
                            continue;
                        }
                        crc.update(buffer, 0, read);
                        entryTotal += read;
                        total += read;
                        // Limits are checked after each chunk of at most 64 KiB, so decompression
                        // stops soon after a limit is passed instead of expanding the whole entry.
                        if (entryTotal > MAX_ENTRY_BYTES || total > MAX_TOTAL_BYTES) {
                            throw new IOException("ZIP expansion limit exceeded");
                        }
                    }
                }
                // The CRC recomputed from the data must equal the one recorded for the entry.
                if (crc.getValue() != entry.getCrc()) {
                    throw new IOException("ZIP entry CRC mismatch: " + name);
                }
                // A declared size of -1 means unknown, so only the byte limits apply then.
                if (entry.getSize() >= 0L && entryTotal != entry.getSize()) {
                    throw new IOException("ZIP entry size mismatch: " + name);
                }
            }
        }
    }
}
