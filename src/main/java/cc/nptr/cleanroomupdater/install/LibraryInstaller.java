/*
 * Places the Cleanroom universal JAR embedded in an installer package into the libraries tree. The
 * JAR is extracted into a staging tree under the same relative path, checked against the expected
 * size and SHA-1, and only then moved to its target with AtomicFiles.move.
 */
package cc.nptr.cleanroomupdater.install;

import cc.nptr.cleanroomupdater.io.AtomicFiles;
import cc.nptr.cleanroomupdater.packageinfo.LibrarySpec;
import cc.nptr.cleanroomupdater.packageinfo.PackagePlan;
import cc.nptr.cleanroomupdater.packageinfo.ZipContents;
import cc.nptr.cleanroomupdater.security.Hashing;
import cc.nptr.cleanroomupdater.security.SafePaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class LibraryInstaller {
    public void installInstallerUniversal(
            PackagePlan plan,
            Path librariesRoot,
            Path stagingRoot) throws IOException {
        if (plan.kind() != PackagePlan.Kind.INSTALLER
                || plan.universalEntry() == null) {
            throw new IOException("Installer package has no embedded universal JAR");
        }
        LibrarySpec universal = plan.universal();
        Path target = SafePaths.resolve(librariesRoot, universal.path());
        // An existing target that already matches size and hash is kept, so repeated runs do
        // nothing.
        if (valid(target, universal)) {
            return;
        }

        Path staged = SafePaths.resolve(
                stagingRoot, universal.path());
        Files.createDirectories(staged.getParent());
        try (ZipContents zip = new ZipContents(plan.archive())) {
            zip.extract(plan.universalEntry(), staged);
        }
        // A staged file that fails the check is deleted before the exception, and the target is
        // left untouched.
        if (!valid(staged, universal)) {
            Files.deleteIfExists(staged);
            throw new IOException("Embedded Cleanroom universal JAR failed verification");
        }
        AtomicFiles.move(staged, target);
    }

    private static boolean valid(Path path, LibrarySpec library) throws IOException {
        // The size comparison runs before hashing, so a file of the wrong length is rejected
        // without being read.
        return Files.isRegularFile(path)
                && Files.size(path) == library.size()
                && Hashing.file(path, "SHA-1").equals(library.sha1());
    }
}
