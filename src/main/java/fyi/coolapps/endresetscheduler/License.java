package fyi.coolapps.endresetscheduler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * The licence key: as written in config.yml, and whether the maker's licence server accepts it.
 */
final class License {

    /** The licence server, unless the endreset.license-server system property names another. */
    static final String SERVER = "https://maker.example/license/check";

    private License() {
    }

    /** Trimmed, without spaces, upper case; null gives "". */
    static String normalize(String key) {
        return key == null ? "" : key.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Asks the licence server whether the key is valid. An empty key asks nothing; any failure,
     * or any answer but a plain yes, means no.
     */
    static boolean check(String key, Logger log) {
        if (key.isEmpty()) {
            return false;
        }
        try {
            URL url = new URL(System.getProperty("endreset.license-server", SERVER)
                    + "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(5_000);
            c.setReadTimeout(5_000);
            if (c.getResponseCode() == 200) {
                try (InputStream in = c.getInputStream()) {
                    if (new String(in.readNBytes(64), StandardCharsets.UTF_8).trim().equals("yes")) {
                        return true;
                    }
                }
            }
            log.warning("The licence key was not accepted; running as Lite.");
        } catch (Exception e) {
            log.warning("The licence could not be checked (" + e + "); running as Lite.");
        }
        return false;
    }
}
