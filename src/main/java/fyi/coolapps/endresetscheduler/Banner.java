package fyi.coolapps.endresetscheduler;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The startup banner and the one-line version mark. Everything here is pure
 * text, so it can be tested without a server.
 */
final class Banner {

    private Banner() {}

    /**
     * The ASCII logo, followed by version and tier. The backslashes are doubled
     * for Java.
     */
    static String art(String version, String tier) {
        return "\n"
                + " ___ _  _ ___    ___ ___ ___ ___ _____\n"
                + "| __| \\| |   \\  | _ \\ __/ __| __|_   _|\n"
                + "| _|| .` | |) | |   / _|\\__ \\ _|  | |\n"
                + "|___|_|\\_|___/  |_|_\\___|___/___| |_|\n"
                + "S C H E D U L E R   v" + version + " - " + tier + " - maker.example";
    }

    /**
     * Version, tier and site on one line. Consoles that cannot print the middle
     * dot get a plain bar as separator.
     */
    static String line(String version, String tier, boolean utf8) {
        String sep = utf8 ? " · " : " | ";
        return "End Reset Scheduler v" + version + sep + tier + sep + "maker.example";
    }

    /**
     * Whether the console writes UTF-8. When the encoding cannot be read, the
     * answer is no.
     */
    static boolean consoleIsUtf8() {
        // The standard property is read first, then the vendor-prefixed one; when both are missing
        // or blank, the JVM's default charset decides.
        String name = System.getProperty("stdout.encoding");
        if (name == null || name.trim().isEmpty()) {
            name = System.getProperty("sun.stdout.encoding");
        }
        try {
            // An unknown or malformed name makes forName throw an unchecked exception, which the
            // catch below turns into a no.
            Charset cs = name == null || name.trim().isEmpty()
                    ? Charset.defaultCharset()
                    : Charset.forName(name.trim());
            return StandardCharsets.UTF_8.equals(cs);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
