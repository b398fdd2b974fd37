/*
 * Holds the operating system and architecture that library rules are evaluated against. current
 * maps os.name onto osx, windows or linux, and keeps os.arch lowercased but otherwise unchanged.
 */
package cc.nptr.cleanroomupdater.packageinfo;

import java.util.Locale;

public final class Platform {
    private final String os;
    private final String arch;

    public Platform(String os, String arch) {
        this.os = os;
        this.arch = arch;
    }

    public static Platform current() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // "darwin" contains "win", so osx is checked first.
        String os = name.contains("mac") || name.contains("darwin") ? "osx"
                : name.contains("win") ? "windows" : "linux";
        // Kept as reported, for example amd64, because rules match it with a regular expression.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return new Platform(os, arch);
    }

    public String os() {
        return os;
    }

    public String arch() {
        return arch;
    }
}
