/*
 * Holds the mod's id, display name and version as constants that feed the @Mod annotation.
 */
package cc.nptr.cleanroomupdater;

public final class Reference {
    public static final String MOD_ID = "cleanroomupdater";
    public static final String MOD_NAME = "Cleanroom Updater";
    public static final String VERSION = "1.1.0";

    private Reference() {
    }
}
