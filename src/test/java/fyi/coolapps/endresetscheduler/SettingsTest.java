/*
 * Checks Settings.load on YAML text. Each bad value must fall back to its default and add to
 * problems, and good values must be trimmed, deduplicated, sorted and cleaned into their stored
 * form.
 */
package fyi.coolapps.endresetscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.ZoneId;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {

    /**
     * Logs to an anonymous logger, so the checks read the returned problems list instead.
     */
    private static Settings load(String yaml) {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(yaml);
        return Settings.load(c, Logger.getAnonymousLogger());
    }

    @Test
    void eachBadValueGivesItsDefaultAndAProblem() {
        Settings s = load(String.join("\n",
                "language: fr",
                "mode: half",
                "main-island: {radius: 100}",
                "protected-areas: {a: [1, 2, 3], b: {corners: [1, 2, 3, x]}}",
                "time-zone: Mars/Olympus",
                "schedules: {x: 5}",
                "warnings: [10m, soon, 8d]",
                "countdown-bar: {from: 5s}",
                "evacuate-to: home",
                "protection-stones: {main-island: maybe, existing: burn}",
                "chunky: {radius: 5, shape: 'big circle', pattern: '', center: [1]}",
                "discord: {webhook-url: 'https://example.com/hook'}"));
        // 18 is the total across all the bad lines above, so adding or splitting a bad line
        // changes it.
        assertEquals(18, s.problems.size(), s.problems.toString());
        assertEquals("en", s.language);
        assertEquals("outer", s.mode);
        assertEquals(Settings.FREE_RADIUS, s.islandRadius);
        assertEquals(List.of(), s.areas);
        assertEquals(ZoneId.systemDefault(), s.zone);
        // An unknown zone falls back to the system zone, shown as server.
        assertEquals("server", s.zoneText);
        assertEquals(List.of(), s.schedules);
        // Of 10m, soon and 8d, only 10m survives, as 600 seconds.
        assertEquals(List.of(600L), s.warnings);
        assertEquals(300, s.barSeconds);
        assertEquals("respawn", s.evacuateTo);
        assertEquals(true, s.stonesIsland);
        assertEquals("return", s.stonesExisting);
        assertEquals(3000, s.chunkyRadius);
        assertEquals("circle", s.chunkyShape);
        assertEquals("concentric", s.chunkyPattern);
        assertEquals(0, s.chunkyX);
        // A webhook that is not a Discord one is cleared to the empty string.
        assertEquals("", s.webhook);
    }

    @Test
    void readsGoodValuesInTheirForms() {
        Settings s = load(String.join("\n",
                "worlds: [' end_a ', '', end_b]",
                "protected-areas:",
                "  base: [100, -50, -20, 30]",
                "  far: {world: ' ', corners: [5000, 5000, 5100, 5100]}",
                "  mine: {world: end_b, corners: [1, 1, 2, 2]}",
                "time-zone: Europe/Madrid",
                "warnings: [1m, 60, 1h]",
                "protection-stones: {main-island: block, outer: false}",
                "commands: {before: ['//say hi', '  ', '/list']}",
                "license: {key: ' ab cd-12 '}"));
        assertEquals(List.of(), s.problems);
        // Names are trimmed and the empty one is dropped.
        assertEquals(List.of("end_a", "end_b"), s.worlds);
        assertEquals(3, s.areas.size());
        // A blank world on an area is stored as null.
        assertNull(s.areas.get(1).world);
        assertEquals("end_b", s.areas.get(2).world);
        assertEquals(ZoneId.of("Europe/Madrid"), s.zone);
        // Warnings become seconds and lose the duplicate 60, since 1m and 60 are equal. They are
        // sorted longest first: 3600, 60.
        assertEquals(List.of(3600L, 60L), s.warnings);
        assertFalse(s.stonesIsland);
        assertFalse(s.stonesOuter);
        // Leading slashes are stripped and blank commands dropped.
        assertEquals(List.of("say hi", "list"), s.before);
        // Spaces are removed and letters upper-cased, so ' ab cd-12 ' becomes ABCD-12.
        assertEquals("ABCD-12", s.licenseKey);
    }
}
