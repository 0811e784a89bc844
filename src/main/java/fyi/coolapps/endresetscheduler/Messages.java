package fyi.coolapps.endresetscheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's text, read from the chosen language file in the plugin's data folder. English and Spanish ship in
 * the jar; any key missing from the chosen file falls back to the jar's copy of that same file.
 */
final class Messages {

    private final JavaPlugin plugin;
    private YamlConfiguration text = new YamlConfiguration();
    private Locale locale = Locale.ENGLISH;
    private DateTimeFormatter date = DateTimeFormatter.ofPattern("EEEE d MMMM, HH:mm", Locale.ENGLISH);

    Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Copy the shipped languages out once (never overwriting an edited file), then read the chosen one. */
    void load(String language) {
        for (String lang : new String[]{"en", "es"}) {
            File file = new File(plugin.getDataFolder(), "messages_" + lang + ".yml");
            if (!file.exists()) {
                plugin.saveResource("messages_" + lang + ".yml", false);
            }
        }
        String name = "messages_" + language + ".yml";
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
        try (InputStream jar = plugin.getResource(name)) { // key-for-key fallback for keys an edited file lacks
            if (jar != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(jar, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            plugin.getLogger().warning(name + ": " + e.getMessage());
        }
        text = loaded;
        // Only "es" gets a Spanish locale; any other language name still loads its own messages
        // file, but dates are formatted in English.
        locale = language.equals("es") ? new Locale("es") : Locale.ENGLISH;
        // This is read after the swap to the new text, so the chosen file, or its jar copy,
        // supplies the pattern.
        String pattern = str("date-format", "EEEE d MMMM, HH:mm");
        try {
            date = DateTimeFormatter.ofPattern(pattern, locale);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(name + ": date-format \"" + pattern
                    + "\" is not a date pattern; using the default");
            // If the pattern is rejected, the built-in pattern is used, but in the chosen locale
            // rather than always in English.
            date = DateTimeFormatter.ofPattern("EEEE d MMMM, HH:mm", locale);
        }
    }

    /** A message with {placeholders} filled, no colour, no prefix. */
    String raw(String key, Object... kv) {
        String s = str(key, "");
        // Arguments come in name/value pairs, so raw("k", "time", 5) turns "{time}" into "5". A
        // trailing name without a value is ignored. Replacements run in order, so a value that
        // contains a later placeholder gets filled too.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            s = s.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
        }
        return s;
    }

    /** The raw string at {@code key}, or {@code def}, with its colour codes left literal. */
    private String str(String key, String def) {
        String s = text.getString(key);
        return s != null ? s : def;
    }

    /** The raw string at {@code key}, or null. */
    String text(String key) {
        return text.getString(key);
    }

    /** A message with {placeholders} filled into a coloured string, no prefix — for embedding into a longer line. */
    String plain(String key, Object... kv) {
        return ChatColor.translateAlternateColorCodes('&', raw(key, kv));
    }

    /** {@code plain} prefixed — a complete, ready-to-send chat line; empty if the message is empty. */
    String line(String key, Object... kv) {
        String s = raw(key, kv);
        // The prefix is added only to a non-empty message, so a message set to blank yields no
        // line at all rather than a lone prefix.
        return s.isEmpty() ? "" : ChatColor.translateAlternateColorCodes('&', str("prefix", "") + s);
    }

    /** {@code plain} with every colour code stripped — for console lines and plain titles. */
    String bare(String key, Object... kv) {
        return ChatColor.stripColor(plain(key, kv));
    }

    /** The lines at {@code key}, placeholders filled per line, codes translated. */
    List<String> lines(String key, Object... kv) {
        List<String> out = new ArrayList<>();
        // A missing key, or one that is not a list, gives an empty list here, so the result is
        // empty too.
        for (String s : text.getStringList(key)) {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                s = s.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
            }
            out.add(ChatColor.translateAlternateColorCodes('&', s));
        }
        return out;
    }

    /** A duration read out in words — "2 hours 11 minutes", "2 days 1 hour". */
    String duration(long seconds) {
        // Negative input is clamped to zero and reads "0 seconds".
        long s = Math.max(0L, seconds);
        long days = s / 86400;
        // For example, 7865 s gives 0 days, 2 hours, 11 minutes and 5 seconds, which reads "2
        // hours 11 minutes".
        long hours = s % 86400 / 3600;
        long minutes = s % 3600 / 60;
        long secs = s % 60;
        // Largest two units only: precise enough, still readable.
        long[] n = {days, hours, minutes, secs};
        String[] unit = {"day", "hour", "minute", "second"};
        StringBuilder b = new StringBuilder();
        int parts = 0;
        for (int i = 0; i < n.length && parts < 2; i++) {
            // Zero units are skipped, not counted, so the two units need not be adjacent: 86405 s
            // reads "1 day 5 seconds".
            if (n[i] == 0) {
                continue;
            }
            if (b.length() > 0) {
                b.append(' ');
            }
            // The key is time.<unit> for exactly 1 and time.<unit>s otherwise, falling back to the
            // English word.
            b.append(n[i]).append(' ').append(str("time." + unit[i] + (n[i] == 1 ? "" : "s"),
                    unit[i] + (n[i] == 1 ? "" : "s")));
            parts++;
        }
        return parts == 0 ? "0 " + str("time.seconds", "seconds") : b.toString();
    }

    /** A timestamp in the chosen language: "Friday 27 June, 21:40" / "viernes 27 de junio, 21:40". */
    String date(ZonedDateTime when) {
        // A null time gives an empty string.
        return when == null ? "" : date.format(when);
    }

    /** The coloured message at {@code family.mode}. */
    String mode(String family, String mode) {
        return plain(family + "." + mode);
    }
}
