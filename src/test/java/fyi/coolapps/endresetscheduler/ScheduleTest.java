/*
 * Checks Schedule.parse on the raw key-value maps a config section yields. It also checks the next
 * and previous run times computed from an anchor date, and Schedule.merged for runs that fall
 * together. The helpers build the map from alternating keys and values, and ok insists the parse
 * reported no problems.
 */
package fyi.coolapps.endresetscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScheduleTest {

    /**
     * kv alternates key and value, so an odd count throws. The schedule is always named s.
     */
    private static Schedule parse(List<String> problems, Object... kv) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            raw.put((String) kv[i], kv[i + 1]);
        }
        return Schedule.parse("s", raw, problems);
    }

    private static Schedule ok(Object... kv) {
        List<String> problems = new ArrayList<>();
        Schedule s = parse(problems, kv);
        assertEquals(List.of(), problems);
        return s;
    }

    private static ZonedDateTime at(int y, int m, int d, int h, int min) {
        return ZonedDateTime.of(y, m, d, h, min, 0, 0, ZoneOffset.UTC);
    }

    @Test
    void readsEnglishAndSpanishWords() {
        // Spanish words, a comma-separated day list, the 18h30 time form and a capitalised mode
        // must all be read.
        Schedule es = ok("every", "2 semanas", "on", "lunes, Miércoles", "at", "18h30", "mode", "Completo");
        assertEquals(Schedule.Unit.WEEKS, es.unit);
        assertEquals(2, es.every);
        assertEquals(EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY), es.weekdays);
        assertEquals(LocalTime.of(18, 30), es.at);
        assertEquals("full", es.mode);
        // A bare on: key arrives as "true"; dates arrive as java.util.Date.
        Schedule en = ok("every", "monthly", "true", List.of("first saturday", "Último día", 15), "at", 390,
                "start", new Date(1_780_000_000_000L), "new-seed", true);
        // The list mixes an nth-weekday phrase, a Spanish last-day phrase and a plain day number,
        // giving three month days.
        assertEquals(3, en.monthDays.size());
        assertEquals(1, en.monthDays.get(0).nth);
        assertTrue(en.monthDays.get(1).last);
        // YAML 1.1 reads an unquoted 6:30 as the base-60 integer 390, so 390 must mean 6 × 60 + 30
        // minutes.
        assertEquals(LocalTime.of(6, 30), en.at);
        assertEquals(LocalDate.of(2026, 5, 28), en.start);
        assertEquals(Boolean.TRUE, en.newSeed);
    }

    @Test
    void reportsEachMistakeAndFails() {
        // Each row holds exactly one mistake and must give null with exactly one problem. The
        // mistakes include a missing every, a zero count, 24:00, a day on a daily schedule, day
        // 32, a sixth weekday, and a string where a boolean is needed.
        Object[][] bad = {
            {"at", "06:00"},
            {"every", "fortnight", "at", "06:00"},
            {"every", "0 days", "at", "06:00"},
            {"every", "1 day", "at", "24:00"},
            {"every", "1 day", "at", 5.5},
            {"every", "1 day", "day", "monday", "at", "06:00"},
            {"every", "1 week", "day", "someday", "at", "06:00"},
            {"every", "1 month", "day", "32", "at", "06:00"},
            {"every", "1 month", "day", "sixth friday", "at", "06:00"},
            {"every", "1 day", "at", "06:00", "start", "soon"},
            {"every", "1 day", "at", "06:00", "mode", "half"},
            {"every", "1 day", "at", "06:00", "new-seed", "true"},
            {"every", "1 day", "at", "06:00", "enabled", "yes"},
        };
        for (Object[] kv : bad) {
            List<String> problems = new ArrayList<>();
            assertNull(parse(problems, kv), List.of(kv).toString());
            assertEquals(1, problems.size(), List.of(kv).toString());
        }
    }

    @Test
    void nextWalksDaysWeeksAndMonths() {
        LocalDate anchor = LocalDate.of(2026, 1, 1);
        Schedule days = ok("every", "3 days", "at", "06:00");
        // 3 days from the 1 January anchor lands on the 4th, because 06:00 on the 1st is already
        // past at 07:00.
        assertEquals(at(2026, 1, 4, 6, 0), days.next(at(2026, 1, 1, 7, 0), anchor));
        Schedule weeks = ok("every", "2 weeks", "day", "monday", "at", "06:00");
        // 2026-01-01 is a Thursday: the anchor week counts, so its Monday 5 January is one week on.
        assertEquals(at(2026, 1, 12, 6, 0), weeks.next(at(2026, 1, 2, 0, 0), anchor));
        Schedule last = ok("every", "1 month", "day", "last friday", "at", "06:00");
        // January 2026 ends on a Saturday, so its last Friday is the 30th.
        assertEquals(at(2026, 1, 30, 6, 0), last.next(at(2026, 1, 1, 0, 0), anchor));
        Schedule second = ok("every", "1 month", "day", "second tuesday", "at", "06:00");
        // January's second Tuesday, the 13th, is past by the 14th. February 2026 starts on a
        // Sunday, so its second Tuesday is the 10th.
        assertEquals(at(2026, 2, 10, 6, 0), second.next(at(2026, 1, 14, 0, 0), anchor));
        Schedule day31 = ok("every", "1 month", "day", "31", "at", "06:00");
        // Day 31 is clamped to the month's last day: 30 April, and 29 February in the leap year
        // 2028.
        assertEquals(at(2026, 4, 30, 6, 0), day31.next(at(2026, 4, 1, 0, 0), anchor));
        assertEquals(at(2028, 2, 29, 6, 0), day31.next(at(2028, 2, 1, 0, 0), anchor));
        Schedule bimonthly = ok("every", "2 months", "at", "06:00");
        // With no day given, the 1st is used. A run equal to the from time does not count, so the
        // next one is two months on.
        assertEquals(at(2026, 3, 1, 6, 0), bimonthly.next(at(2026, 1, 1, 6, 0), anchor));
    }

    @Test
    void startHoldsBackAndSetsTheBeat() {
        // The start date pushes the first run back to itself, and later runs count their 10 days
        // from it rather than from the anchor.
        Schedule s = ok("every", "10 days", "at", "06:00", "start", "2026-03-05");
        assertEquals(at(2026, 3, 5, 6, 0), s.next(at(2026, 1, 1, 0, 0), LocalDate.of(2026, 1, 1)));
        assertEquals(at(2026, 3, 15, 6, 0), s.next(at(2026, 3, 5, 6, 0), LocalDate.of(2026, 1, 1)));
    }

    @Test
    void previousFindsTheLatestAfterTheBaseOnly() {
        Schedule s = ok("every", "1 day", "at", "06:00");
        LocalDate anchor = LocalDate.of(2026, 1, 1);
        // previous gives the latest run at or before the first time but strictly after the base.
        // At 09:00 on the 5th that is 06:00 on the 5th; at 05:00 it is the 4th. It is null when
        // the base is that very run.
        assertEquals(at(2026, 1, 5, 6, 0), s.previous(at(2026, 1, 5, 9, 0), at(2026, 1, 2, 0, 0), anchor));
        assertEquals(at(2026, 1, 4, 6, 0), s.previous(at(2026, 1, 5, 5, 0), at(2026, 1, 2, 0, 0), anchor));
        assertNull(s.previous(at(2026, 1, 5, 9, 0), at(2026, 1, 5, 6, 0), anchor));
    }

    @Test
    void coincidingModesMergeToFull() {
        // When modes coincide, full wins whichever comes first, and a missing second mode leaves
        // the first one.
        assertEquals("full", Schedule.merged("outer", "full"));
        assertEquals("full", Schedule.merged("full", "outer"));
        assertEquals("outer", Schedule.merged("outer", null));
    }
}
