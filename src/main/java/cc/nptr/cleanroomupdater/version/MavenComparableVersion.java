package cc.nptr.cleanroomupdater.version;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * Maven's version order, as maven-artifact implements it.
 */
public final class MavenComparableVersion extends ComparableVersion {
    public MavenComparableVersion(String version) {
        super(version);
    }
}
