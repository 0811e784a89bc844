/*
 * Calls static helpers of Times, Discord and License directly, with no server, and compares their
 * output for fixed inputs.
 */
package fyi.coolapps.endresetscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Spans, the bar's clock, webhook addresses and licence keys as config.yml writes them. */
class TextRulesTest {

    @Test
    void spansReadUnitsCombinationsAndWholeSeconds() {
        assertEquals(30, Times.seconds("30s"));
        assertEquals(600, Times.seconds("10m"));
        // Units combine with or without spaces: 1h30m is 3600 + 1800 = 5400.
        assertEquals(5400, Times.seconds("1h30m"));
        assertEquals(2 * 86400 + 5, Times.seconds("2d 5s"));
        assertEquals(90, Times.seconds("90"));
        assertEquals(45, Times.seconds(45));
        // A fraction, a bare unit, an unknown unit, empty or null text, or a negative or
        // non-integer number each gives -1.
        for (Object bad : new Object[] {"1.5h", "m", "10x", "", null, -3, 1.5, "h10"}) {
            assertEquals(-1, Times.seconds(bad), String.valueOf(bad));
        }
    }

    @Test
    void clockShowsHoursFromAnHourOn() {
        // Under an hour the form is m:ss. 3723 is 1 hour 2 minutes 3 seconds, shown as h:mm:ss.
        assertEquals("4:05", Times.clock(245));
        assertEquals("59:59", Times.clock(3599));
        assertEquals("1:02:03", Times.clock(3723));
    }

    @Test
    void webhooksAreDiscordOnes() {
        // Only https, the exact Discord host and a non-empty token after the id pass. A host that
        // merely begins with the Discord name is refused.
        assertTrue(Discord.valid("https://discord.com/api/webhooks/123456/abc_DEF-9"));
        assertFalse(Discord.valid("http://discord.com/api/webhooks/123456/abc"));
        assertFalse(Discord.valid("https://discord.com.evil.example/api/webhooks/1/a"));
        assertFalse(Discord.valid("https://discord.com/api/webhooks/123456/"));
    }

    @Test
    void licenceKeysAreNormalized() {
        // Spaces are removed, letters upper-cased, and null gives an empty string.
        assertEquals("AB-CD12", License.normalize("  ab - cd 12 "));
        assertEquals("", License.normalize(null));
    }
}
