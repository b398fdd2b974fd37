package com.cleanroommc.common;

/**
 * Stand-in for the Cleanroom loader, which no registry here serves. The running Cleanroom version
 * is read from the system property cleanroom.version.
 */
public class CleanroomVersion {
    public static String getVersion() {
        return System.getProperty("cleanroom.version");
    }
}
