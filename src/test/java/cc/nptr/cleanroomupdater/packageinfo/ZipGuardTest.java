/*
 * Checks that archive validation rejects entry names that climb out of the target folder and
 * archives that name one entry twice. It also checks that SafePaths.resolve refuses a relative
 * path that leaves its base.
 */
package cc.nptr.cleanroomupdater.packageinfo;

import static org.junit.jupiter.api.Assertions.assertThrows;

import cc.nptr.cleanroomupdater.TestGames;
import cc.nptr.cleanroomupdater.security.SafePaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipGuardTest {
    @TempDir
    Path dir;

    @Test
    void rejectsTraversalNames() throws IOException {
        // patches/../../evil.json climbs two levels from patches, which ends one level above the
        // archive root.
        Path archive = TestGames.zip(dir.resolve("evil.zip"), Map.of("patches/../../evil.json", new byte[] {1}));
        assertThrows(IOException.class, () -> ZipGuard.validate(archive));
        assertThrows(IllegalArgumentException.class, () -> SafePaths.resolve(dir, "../outside.json"));
    }

    @Test
    void rejectsDuplicateEntries() throws IOException {
        Path archive = TestGames.zip(dir.resolve("twice.zip"), Map.of("a.json", new byte[] {1}, "b.json", new byte[] {1}));
        // ZipOutputStream refuses a repeated name, so the second name is renamed in the bytes.
        String bytes = new String(Files.readAllBytes(archive), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back, and both names have six characters, so
        // the bytes keep their offsets while every copy of the name, in the local and central
        // headers, becomes a.json.
        Files.write(archive, bytes.replace("b.json", "a.json").getBytes(StandardCharsets.ISO_8859_1));
        assertThrows(IOException.class, () -> ZipGuard.validate(archive));
    }
}
