/*
 * Checks when shouldUpdate lets an installed version move to an offered one.
 */
package cc.nptr.cleanroomupdater.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionPolicyTest {
    @Test
    void developmentBuildsNeverUpdate() {
        assertFalse(VersionPolicy.shouldUpdate("0.2.0-dev", "0.3.0"));
        // The -rundown case still updates, so the check does not match every name that merely
        // contains run.
        assertFalse(VersionPolicy.shouldUpdate("0.2.0.run-1", "0.3.0"));
        assertTrue(VersionPolicy.shouldUpdate("0.2.0-rundown", "0.3.0"));
    }

    @Test
    void followsMavenVersionOrder() {
        assertTrue(VersionPolicy.shouldUpdate("0.9.0", "0.10.0"));
        assertTrue(VersionPolicy.shouldUpdate("0.3.0-alpha", "0.3.0"));
        assertFalse(VersionPolicy.shouldUpdate("0.3.0", "0.3.0-alpha"));
        // Maven order treats trailing zero parts as equal, so 0.3 is not newer than 0.3.0.
        assertFalse(VersionPolicy.shouldUpdate("0.3.0", "0.3"));
    }
}
