package fyi.coolapps.endresetscheduler;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time spans as config.yml writes them, and the clock face the countdown bar shows.
 */
final class Times {

    /** One part of a span: a number and its unit. */
    private static final Pattern PART = Pattern.compile("(\\d{1,9})([smhd])");

    private Times() {
    }

    /**
     * Reads 30s, 10m, 1h, 2d, a combination such as 1h30m, or a whole number of seconds.
     *
     * @return the seconds, or -1 for anything else; callers check the range
     */
    static long seconds(Object raw) {
        if (raw instanceof Integer || raw instanceof Long || raw instanceof Short) {
            long n = ((Number) raw).longValue();
            return n < 0 ? -1 : n;
        }
        if (raw == null) {
            return -1;
        }
        String s = raw.toString().replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        if (s.matches("\\d{1,12}")) {
            return Long.parseLong(s);
        }
        if (!s.matches("(\\d{1,9}[smhd])+")) {
            return -1;
        }
        long total = 0;
        Matcher m = PART.matcher(s);
        while (m.find()) {
            long unit = switch (m.group(2)) {
                case "s" -> 1;
                case "m" -> 60;
                case "h" -> 3600;
                default -> 86400;
            };
            total += Long.parseLong(m.group(1)) * unit;
        }
        return total;
    }

    /** 4:05 under an hour, 1:02:03 from an hour on. */
    static String clock(long seconds) {
        long s = Math.max(0, seconds);
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
