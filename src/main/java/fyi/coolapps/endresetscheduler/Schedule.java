/*
 * Holds one reset rule, built by parse from a raw key/value map, with every complaint added to a
 * shared problems list. Once built, occursOn decides whether a calendar day matches the rule. next
 * and previous walk day by day from a given moment, at most 4000 days, and pair each matching day
 * with the time in at, in the moment's zone. readEvery must set unit before readOn reads the day
 * entries, because readOn interprets them by unit. Helpers fold free text and read English or
 * Spanish weekdays, ordinals, times and dates.
 */
package fyi.coolapps.endresetscheduler;

import java.text.Normalizer;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One reset rule: when, what seed and kind, and which worlds. Read and
 * written in plain words, and reduced to real dates and times when asked.
 */
final class Schedule {

    /**
     * Picks the branch of occursOn and the way readOn reads the day entries.
     */
    enum Unit { DAYS, WEEKS, MONTHS }

    /** One "on" entry for a monthly rule: a plain day number, last, or "last monday". */
    static final class MonthDay {
        int day;              // 1..31
        boolean last;
        int nth;              // 1..5 = first..fifth, -1 = last, 0 = plain day
        DayOfWeek weekday;

        /**
         * Checks in this order: last day of the month, then a plain day clamped to the month's
         * length (day 31 in April matches the 30th), then an nth weekday.
         */
        boolean matches(LocalDate d) {
            int lastDay = d.lengthOfMonth();
            int date = d.getDayOfMonth();
            if (last) return date == lastDay;
            if (nth == 0) return date == Math.min(day, lastDay);
            if (d.getDayOfWeek() != weekday) return false;
            // A "last" weekday is one with no same weekday left in the month, so Friday the 25th
            // of a 31-day month passes because 25 + 7 = 32 > 31.
            if (nth == -1) return date + 7 > lastDay;
            // Days 1 to 7 are the first of their weekday and days 8 to 14 the second; the 15th
            // gives 14 / 7 + 1 = 3.
            return (date - 1) / 7 + 1 == nth;
        }
    }

    final String name;
    /**
     * Until parse succeeds these hold the defaults: monthly, every 1, at 06:00.
     */
    Unit unit = Unit.MONTHS;
    int every = 1;
    LocalTime at = LocalTime.of(6, 0);
    /**
     * Filled only by readOn when the unit is weeks; duplicate names collapse into one entry.
     */
    final Set<DayOfWeek> weekdays = EnumSet.noneOf(DayOfWeek.class);
    final List<MonthDay> monthDays = new ArrayList<>();
    /**
     * When set, it is both the origin of the beat and a lower bound: earlier days never match.
     */
    LocalDate start;
    String mode;                  // "full" or "outer"; null when not set
    Boolean newSeed;              // true or false; null when not set
    final List<String> worlds = new ArrayList<>();
    boolean enabled = true;

    /** The entry's text for display; the time is shown as HH:mm once it is understood. */
    String everyText = "";
    String onText = "";
    String atText = "";

    Schedule(String name) {
        this.name = name;
    }

    /** Everything that defines the beat. */
    String signature() {
        // Covers the unit, the interval, the time, the weekdays, the month days and the start, but
        // not the name, mode, seed, worlds or enabled flag.
        StringBuilder b = new StringBuilder();
        b.append(unit).append('/').append(every).append('/').append(at).append('/');
        for (DayOfWeek d : weekdays) b.append(d.getValue());
        b.append('/');
        // Each month day is written as day, "L" when last, nth, then the weekday number; "last
        // friday" becomes "0-15,".
        for (MonthDay m : monthDays) b.append(m.day).append(m.last ? "L" : "")
                .append(m.nth).append(m.weekday == null ? "" : m.weekday.getValue()).append(',');
        return b.append('/').append(start == null ? "" : start.toString()).toString();
    }

    /** Whether the rule falls on d; the beat counts from the start day, else from the anchor. */
    boolean occursOn(LocalDate d, LocalDate anchor) {
        LocalDate from = start != null ? start : anchor;
        // With no start, the anchor is only an origin, so for an interval of 1 in weeks or months
        // it plays no part.
        if (start != null && d.isBefore(start)) return false;
        switch (unit) {
            case DAYS: {
                long days = ChronoUnit.DAYS.between(from, d);
                // Counts from the origin: with every 3, the third day after it matches and the
                // fourth does not.
                return days >= 0 && days % every == 0;
            }
            case WEEKS: {
                DayOfWeek dow = d.getDayOfWeek();
                // With no weekdays given, the rule falls on the origin's own weekday.
                if (weekdays.isEmpty() ? dow != from.getDayOfWeek() : !weekdays.contains(dow)) return false;
                if (every == 1) return true;
                // Comparing the Mondays of both weeks counts whole calendar weeks, so every
                // matching weekday of a week shares its count: with every 2, the week after the
                // origin's fails and the one after that passes.
                long weeks = ChronoUnit.WEEKS.between(monday(from), monday(d));
                return weeks >= 0 && weeks % every == 0;
            }
            default: {
                if (every > 1) {
                    // Counts calendar months and ignores the day of the month, so 31 January to 1
                    // February is one month.
                    long months = ChronoUnit.MONTHS.between(YearMonth.from(from), YearMonth.from(d));
                    if (months < 0 || months % every != 0) return false;
                }
                // With no day entries, a monthly rule falls on the 1st.
                if (monthDays.isEmpty()) return d.getDayOfMonth() == 1;
                for (MonthDay m : monthDays) if (m.matches(d)) return true;
                return false;
            }
        }
    }

    private static LocalDate monday(LocalDate d) {
        return d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    /** The first day and time after {@code after} that it falls on, bounded so a bad rule cannot walk forever. */
    ZonedDateTime next(ZonedDateTime after, LocalDate anchor) {
        ZoneId zone = after.getZone();
        LocalDate d = after.toLocalDate();
        // Starts on the date of after itself, so a later time on that same day can still be
        // returned; 4000 days is about eleven years, after which the result is null.
        for (int i = 0; i < 4000; i++, d = d.plusDays(1)) {
            if (!occursOn(d, anchor)) continue;
            ZonedDateTime z = ZonedDateTime.of(d, at, zone);
            // Strictly after, so an occurrence equal to after is skipped and the search goes on.
            if (z.isAfter(after)) return z;
        }
        return null;
    }

    /** The last moment at or before now that this rule fires and that lies after notBefore. */
    ZonedDateTime previous(ZonedDateTime now, ZonedDateTime notBefore, LocalDate anchor) {
        ZoneId zone = now.getZone();
        LocalDate d = now.toLocalDate();
        // The walk also checks the day before notBefore's date; the isAfter test below still drops
        // any hit there that is not later than notBefore.
        LocalDate stop = notBefore.toLocalDate().minusDays(1);
        for (int i = 0; i < 4000 && !d.isBefore(stop); i++, d = d.minusDays(1)) {
            if (!occursOn(d, anchor)) continue;
            ZonedDateTime z = ZonedDateTime.of(d, at, zone);
            // On now's date the rule's time may still lie ahead; that occurrence is skipped and
            // the walk goes back a day.
            if (z.isAfter(now)) continue;
            // Only the latest occurrence at or before now is considered; if it is not after
            // notBefore, the result is null and no earlier day is searched.
            return z.isAfter(notBefore) ? z : null;
        }
        return null;
    }

    /** Combines two modes; full wins the overlap. */
    static String merged(String a, String b) {
        // Anything that is not "full", null included, gives "outer": merged(null, null) is
        // "outer".
        return "full".equals(a) || "full".equals(b) ? "full" : "outer";
    }

    /** Parse one schedule entry. Any trouble goes into problems and the result is null. */
    static Schedule parse(String name, Map<String, Object> raw, List<String> problems) {
        Schedule s = new Schedule(name);
        String where = "schedules." + name;
        // Only problems added past this count belong to this entry, so the shared list may already
        // hold others.
        int before = problems.size();

        Object every = raw.get("every");
        // The raw text is kept even when it cannot be read, so it can still be shown.
        s.everyText = every == null ? "" : every.toString().trim();
        if (every == null) {
            problems.add(where + ".every is missing (for example: 1 month, 2 weeks, 7 days)");
        } else if (!s.readEvery(s.everyText)) {
            problems.add(where + ".every: \"" + s.everyText
                    + "\" is not a number of days, weeks or months (for example: 1 month, 2 weeks, 7 days)");
        }

        Object at = raw.get("at");
        s.atText = at == null ? "" : at.toString().trim();
        LocalTime time = time(at);
        if (at == null) {
            problems.add(where + ".at is missing (a 24-hour time in quotes, such as \"06:00\")");
        } else if (time == null) {
            problems.add(where + ".at: \"" + s.atText + "\" is not a 24-hour time such as \"06:00\" or \"18:30\"");
        } else {
            s.at = time;
            // Normalizes the display text: "6.00" and the number 390 both become "06:00" and
            // "06:30" respectively.
            s.atText = String.format(Locale.ROOT, "%02d:%02d", time.getHour(), time.getMinute());
        }

        Object on = null;
        // The first key that has a value wins, in the order day, days, on, true.
        for (String key : new String[] {"day", "days", "on", "true"})
            if (on == null) on = raw.get(key);
        List<String> tokens = tokens(on);
        s.onText = String.join(", ", tokens);
        // Day entries are read only if every and at had no problems, since readOn depends on the
        // unit that readEvery sets.
        if (problems.size() == before)
            for (String t : tokens) {
                String bad = s.readOn(t);
                if (bad != null) problems.add(where + ".day: " + bad);
            }

        Object start = raw.get("start");
        // A blank start counts as none rather than as an error.
        if (start != null && !start.toString().trim().isEmpty()) {
            LocalDate d = date(start);
            if (d == null) problems.add(where + ".start: \"" + start + "\" is not a date such as 2026-12-01");
            else s.start = d;
        }

        Object mode = raw.get("mode");
        if (mode != null) {
            // Folding lets "Exterior" or "Completo" match regardless of case or accents.
            String m = fold(mode.toString());
            if (m.equals("outer") || m.equals("exterior")) s.mode = "outer";
            else if (m.equals("full") || m.equals("completo") || m.equals("todo")) s.mode = "full";
            else problems.add(where + ".mode: \"" + mode + "\" is not outer or full");
        }

        Object seed = raw.get("new-seed");
        // Only a real boolean is accepted; the text "true" is reported as a problem.
        if (seed instanceof Boolean) s.newSeed = (Boolean) seed;
        else if (seed != null) problems.add(where + ".new-seed: \"" + seed + "\" is not true or false");

        Object en = raw.get("enabled");
        if (en instanceof Boolean) s.enabled = (Boolean) en;
        else if (en != null) problems.add(where + ".enabled: \"" + en + "\" is not true or false");

        Object worlds = raw.get("worlds");
        // Accepts a list or a single value; blank entries are dropped and the rest trimmed.
        if (worlds instanceof Collection) {
            for (Object w : (Collection<?>) worlds)
                if (w != null && !w.toString().trim().isEmpty()) s.worlds.add(w.toString().trim());
        } else if (worlds != null && !worlds.toString().trim().isEmpty()) {
            s.worlds.add(worlds.toString().trim());
        }

        // Any problem from this entry discards the partly filled schedule.
        return problems.size() == before ? s : null;
    }

    /** "1 month", "2 weeks", "7 days", or the unit word alone. Bilingual like the weekdays. */
    private boolean readEvery(String text) {
        String t = fold(text);
        if (t.isEmpty()) return false;
        int n = 1, sp = 0;
        // Leading digits are the count; with none, the whole text is the unit word and the count
        // stays 1, so "monthly" means every 1 month.
        for (; sp < t.length() && Character.isDigit(t.charAt(sp)); sp++);
        String word = t;
        if (sp > 0) {
            try {
                // Parsing can still fail on a run of digits too long for an int; that reads as not
                // understood.
                n = Integer.parseInt(t.substring(0, sp));
            } catch (NumberFormatException e) {
                return false;
            }
            word = t.substring(sp).trim();
        }
        // The count must lie in 1 to 3650, so "0 days" is rejected.
        if (n < 1 || n > 3650) return false;
        switch (word) {
            case "day": case "days": case "daily": case "d":
            case "dia": case "dias": case "diario":
                unit = Unit.DAYS; break;
            case "week": case "weeks": case "weekly": case "w":
            case "semana": case "semanas": case "semanal":
                unit = Unit.WEEKS; break;
            case "month": case "months": case "monthly":
            case "mes": case "meses": case "mensual":
                unit = Unit.MONTHS; break;
            default:
                return false;
        }
        // The interval changes only once the word is accepted; an unknown word returns before unit
        // or every change.
        every = n;
        return true;
    }

    /** One "on" entry against the unit. Returns a reason if it is not understood. */
    private String readOn(String token) {
        String t = fold(token);
        // Blank entries are ignored rather than reported.
        if (t.isEmpty()) return null;
        if (unit == Unit.DAYS)
            return "\"" + token + "\" is not used with a number of days; leave day out, or use start for the first day";
        DayOfWeek dow = weekday(t);
        if (unit == Unit.WEEKS) {
            if (dow == null) return "\"" + token + "\" is not a weekday (monday to sunday)";
            weekdays.add(dow);
            return null;
        }
        MonthDay m = new MonthDay();
        // Three or more digits fail this test and fall through to the general message below; "0"
        // reaches the range check instead.
        if (t.matches("\\d{1,2}")) {
            m.day = Integer.parseInt(t);
            if (m.day < 1 || m.day > 31) return "\"" + token + "\" is not a day of the month (1 to 31)";
        } else if (t.equals("last") || t.equals("last day") || t.equals("ultimo") || t.equals("ultimo dia")) {
            m.last = true;
        } else {
            int sp = t.indexOf(' ');
            // Reads "<ordinal> <weekday>": "Último Viernes" folds to "ultimo viernes", which gives
            // -1 and Friday.
            int nth = sp < 0 ? 0 : ordinal(t.substring(0, sp));
            DayOfWeek d = sp < 0 ? null : weekday(t.substring(sp + 1).trim());
            if (nth == 0 || d == null)
                return "\"" + token + "\" is not a day of the month: use 1 to 31, last, or a weekday such as \"first saturday\" or \"last friday\"";
            m.nth = nth;
            m.weekday = d;
        }
        monthDays.add(m);
        return null;
    }

    private static int ordinal(String w) {
        switch (w) {
            case "first": case "1st": case "primer": case "primero": case "primera": return 1;
            case "second": case "2nd": case "segundo": case "segunda": return 2;
            case "third": case "3rd": case "tercer": case "tercero": case "tercera": return 3;
            case "fourth": case "4th": case "cuarto": case "cuarta": return 4;
            case "fifth": case "5th": case "quinto": case "quinta": return 5;
            case "last": case "ultimo": case "ultima": return -1;
            // Zero means the word was not understood, which readOn reports.
            default: return 0;
        }
    }

    /** English or Spanish weekday names, as folded text. */
    static DayOfWeek weekday(String w) {
        switch (w) {
            case "monday": case "mon": case "lunes": return DayOfWeek.MONDAY;
            case "tuesday": case "tue": case "martes": return DayOfWeek.TUESDAY;
            case "wednesday": case "wed": case "miercoles": return DayOfWeek.WEDNESDAY;
            case "thursday": case "thu": case "jueves": return DayOfWeek.THURSDAY;
            case "friday": case "fri": case "viernes": return DayOfWeek.FRIDAY;
            case "saturday": case "sat": case "sabado": return DayOfWeek.SATURDAY;
            case "sunday": case "sun": case "domingo": return DayOfWeek.SUNDAY;
            default: return null;
        }
    }

    /** Lowercase, no accents, single spaces: Último Día to ultimo dia. */
    static String fold(String s) {
        // NFD splits accented letters into base letters plus combining marks, which \p{M} then
        // removes; null reads as an empty string.
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return n.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /** "monday, wednesday" or a list of entries into its comma-separated parts; null reads as none. */
    private static List<String> tokens(Object on) {
        // List elements are split on commas too: ["1, 15", "last"] gives 1, 15 and last.
        List<String> out = new ArrayList<>();
        if (on == null) return out;
        if (on instanceof Collection) {
            for (Object o : (Collection<?>) on) {
                if (o == null) continue;
                for (String p : o.toString().split(","))
                    if (!p.trim().isEmpty()) out.add(p.trim());
            }
        } else {
            for (String p : on.toString().split(","))
                if (!p.trim().isEmpty()) out.add(p.trim());
        }
        return out;
    }

    /** "06:00" or a whole number of minutes after midnight; anything else is null. */
    static LocalTime time(Object raw) {
        if (raw instanceof Number) {
            long n = ((Number) raw).longValue();
            // Floating-point values are refused even when whole; 390 gives 06:30, and 1439 (23:59)
            // is the largest value allowed.
            if (raw instanceof Double || raw instanceof Float || n < 0 || n > 23 * 60 + 59) return null;
            return LocalTime.of((int) (n / 60), (int) (n % 60));
        }
        if (raw == null) return null;
        String s = raw.toString().trim();
        Matcher m = Pattern
                .compile("(\\d{1,2})[:.h](\\d{2})").matcher(s.toLowerCase(Locale.ROOT));
        if (!m.matches()) return null;
        int h = Integer.parseInt(m.group(1));
        int min = Integer.parseInt(m.group(2));
        return h <= 23 && min <= 59 ? LocalTime.of(h, min) : null;
    }

    /** A YAML date arrives as java.util.Date, a quoted one as text; both read as a day. */
    static LocalDate date(Object raw) {
        if (raw instanceof Date)
            return Instant.ofEpochMilli(((Date) raw).getTime()).atZone(ZoneOffset.UTC).toLocalDate();
        if (raw == null) return null;
        try {
            // Text must be an ISO date such as 2026-12-01; anything else gives null.
            return LocalDate.parse(raw.toString().trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
