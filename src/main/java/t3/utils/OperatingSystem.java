/*
 * Detects the platform by prefix checks on the lowercased os.name system property.
 */
package t3.utils;

import java.util.Locale;

public final class OperatingSystem {

    /**
     * Read once at class load; Locale.ROOT keeps lowercasing independent of the user's locale.
     */
    private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OperatingSystem() {
    }

    public static boolean isWindows() {
        return NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return NAME.startsWith("linux");
    }
}
