package fyi.coolapps.endresetscheduler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

import com.sun.net.httpserver.HttpServer;

import standin.Host;
import standin.LicenseServer;

/** The stand-in server in a folder, with the plug-in made from the test's own classes. */
final class Fixture implements AutoCloseable {

    static {
        try {
            // Every licence check of the tests goes to the stand-in, which refuses.
            HttpServer licence = LicenseServer.start(0);
            System.setProperty("endreset.license-server", "http://127.0.0.1:" + licence.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    final File dir;
    final Host host;
    final EndResetScheduler plugin;

    /** Starts on the folder: config.yml as given (none: the plug-in writes its own), stand-in jars by name. */
    Fixture(File dir, String config, String... jars) throws Exception {
        this.dir = dir;
        File data = new File(dir, "plugins/EndResetScheduler");
        data.mkdirs();
        if (config != null) {
            Files.writeString(new File(data, "config.yml").toPath(), config);
        }
        for (String jar : jars) {
            Files.copy(Path.of("stubs", jar, "target", jar + "-standin.jar"), new File(dir, "plugins/" + jar + ".jar").toPath());
        }
        host = new Host(dir, false);
        host.loadPlugins();
        plugin = (EndResetScheduler) host.load(new PluginDescriptionFile(Fixture.class.getResourceAsStream("/plugin.yml")),
                Fixture.class.getClassLoader());
        host.enablePlugins();
    }

    /** config.yml: on, in UTC, with the lines given. */
    static String config(String... lines) {
        return "enabled: true\ntime-zone: UTC\n" + String.join("\n", lines) + "\n";
    }

    /** A daily schedule named t at the given time, written HH:mm. */
    static String daily(ZonedDateTime at, String... more) {
        return "schedules:\n  t:\n    every: 1 day\n    at: \"" + String.format("%02d:%02d", at.getHour(), at.getMinute())
                + "\"\n" + (more.length == 0 ? "" : "    " + String.join("\n    ", more) + "\n");
    }

    static ZonedDateTime now() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }

    /** Makes schedule t count from a day ago, so its occurrence of today is owed. */
    void armDayAgo() {
        plugin.state().arm("t", plugin.state().signature("t"), System.currentTimeMillis() - 86_400_000L);
    }

    Player join(String name, String world, int x, int z) {
        return host.join(name, new Location(host.getWorld(world), x, 64, z));
    }

    void console(String line) {
        host.line(line);
    }

    boolean until(BooleanSupplier done) throws InterruptedException {
        return host.tickUntil(done, 15_000);
    }

    boolean logged(String part) {
        synchronized (host.log) {
            return host.log.stream().anyMatch(l -> l.contains(part));
        }
    }

    /** Whether the sender was sent the message, as the language file words it. */
    boolean told(List<String> to, String key, Object... kv) {
        String line = ChatColor.stripColor(plugin.messages().line(key, kv));
        synchronized (to) {
            return new ArrayList<>(to).contains(line);
        }
    }

    boolean consoleTold(String key, Object... kv) {
        return told(host.console.messages, key, kv);
    }

    File endRegion(String name) {
        return new File(dir, "world_the_end/DIM1/region/" + name);
    }

    /** A region file holding one sector of data for each local chunk index given. */
    static void region(File f, int... chunks) throws IOException {
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength((2L + chunks.length) * 4096);
            for (int n = 0; n < chunks.length; n++) {
                out.seek(chunks[n] * 4L);
                out.writeInt((2 + n) << 8 | 1);
                out.seek((2L + n) * 4096);
                out.writeInt(5);
                out.writeByte(2);
            }
        }
    }

    @Override
    public void close() {
        host.stop();
    }
}
