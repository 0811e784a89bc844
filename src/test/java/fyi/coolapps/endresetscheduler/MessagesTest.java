/*
 * Checks Messages inside a running Fixture. It covers how spans of seconds are worded, and how a
 * partly edited language file falls back to the jar's lines and default date format.
 */
package fyi.coolapps.endresetscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

    @TempDir
    File dir;

    @Test
    void durationsReadTheLargestTwoUnits() throws Exception {
        try (Fixture f = new Fixture(dir, Fixture.config())) {
            Messages m = f.plugin.messages();
            // 7865 s is 7200 s plus 665 s, which is 2 hours 11 minutes 5 seconds. Only the two
            // largest units are shown, so the seconds are dropped.
            assertEquals("2 hours 11 minutes", m.duration(7865));
            // 86405 is one day and 5 seconds. The empty hours and minutes are skipped rather than
            // shown as zero.
            assertEquals("1 day 5 seconds", m.duration(86405));
            assertEquals("1 minute", m.duration(60));
            assertEquals("0 seconds", m.duration(-5));
        }
    }

    @Test
    void missingKeysFallBackToTheJarAndABadDateFormatToTheDefault() throws Exception {
        try (Fixture f = new Fixture(dir, Fixture.config("language: es"))) {
            File es = new File(f.plugin.getDataFolder(), "messages_es.yml");
            // The file keeps only prefix, closed and a date-format with an unclosed brace.
            Files.writeString(es.toPath(), "prefix: '&7> '\nclosed: 'cerrado'\ndate-format: 'EEEE {'\n");
            Messages m = f.plugin.messages();
            m.load("es");
            assertEquals("\u00a77> cerrado", m.line("closed"));
            assertEquals("\u00a77> \u00a7aEl End vuelve a estar abierto.", m.line("open"));
            assertTrue(f.logged("date-format \"EEEE {\" is not a date pattern"));
            // The default pattern gives Spanish weekday and month names.
            assertEquals("martes 1 diciembre, 06:00", m.date(ZonedDateTime.of(2026, 12, 1, 6, 0, 0, 0, ZoneOffset.UTC)));
            assertEquals("", m.line("nothing-here"));
        }
    }
}
