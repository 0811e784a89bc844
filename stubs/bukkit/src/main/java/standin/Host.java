/*
 * Stand-in for a Bukkit server (the host's part, and no more): loads the worlds and the plugin
 * jars of a server folder, ticks 20 times a second, and reads console lines. A few plain lines
 * stand for what players do: join, quit, tp, portal. Tests drive the same host in-process.
 */
package standin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class Host {

    public final File folder;
    public final PluginManager plugins = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final ServicesManager services = new ServicesManager();
    public final ConsoleCommandSender console = new ConsoleCommandSender();
    /** Every line logged while this host runs. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    /** What the host keeps of a player who left: when, and where (world name and place). */
    private final Map<String, Object[]> offline = new HashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Plugin> loaded = new ArrayList<>();
    private final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
    private final File dimensionEnd;
    private volatile boolean stopped;

    static {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String from = r.getLoggerName() == null || r.getLoggerName().isEmpty() || r.getLoggerName().equals("Server")
                        ? "" : "[" + r.getLoggerName() + "] ";
                String line = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date(r.getMillis())) + " "
                        + r.getLevel() + "]: " + from + r.getMessage()
                        + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")");
                Host h = Bukkit.host();
                if (h != null) h.log.add(line);
                System.out.println(line);
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
    }

    /**
     * Loads the main world and its End, creating either when missing.
     *
     * @param dimensionsLayout keep the End in world/dimensions/minecraft/the_end, not world_the_end/DIM1
     */
    public Host(File folder, boolean dimensionsLayout) throws IOException {
        this.folder = folder;
        Bukkit.setHost(this);
        dimensionEnd = dimensionsLayout ? new File(folder, "world/dimensions/minecraft/the_end") : null;
        createWorld(new WorldCreator("world"));
        if (dimensionEnd != null) {
            File gen = new File(dimensionEnd, "data/minecraft/world_gen_settings.dat");
            gen.getParentFile().mkdirs();
            if (!gen.exists()) writeDat(gen, Map.of("data", Map.of("seed", new java.util.Random().nextLong())));
        }
        // Only the main world and the End load; a Bukkit server by default also loads
        // world_nether.
        createWorld(new WorldCreator("world_the_end").environment(World.Environment.THE_END));
    }

    // ---- worlds ----

    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /** Loads a world from its folder, making the folder and a minimal level.dat when missing. */
    public World createWorld(WorldCreator c) {
        World have = getWorld(c.name());
        if (have != null) return have;
        boolean end = c.environment() == World.Environment.THE_END;
        File f = dimensionEnd != null && end && c.name().equals("world_the_end") ? dimensionEnd : new File(folder, c.name());
        File dim = f == dimensionEnd ? f : end ? new File(f, "DIM1") : f;
        dim.mkdirs();
        File level = new File(f, "level.dat");
        try {
            if (f != dimensionEnd && !level.exists()) {
                writeDat(level, Map.of("Data", Map.of("LevelName", c.name(), "WorldGenSettings", Map.of("seed", c.seed()))));
            }
        } catch (IOException e) {
            Bukkit.getLogger().warning("Could not write " + level + ": " + e.getMessage());
            return null;
        }
        // No WorldInitEvent or WorldLoadEvent is fired, as a Bukkit server would fire.
        World w = new World(c.name(), f, dim, c.environment(), c.seed());
        worlds.add(w);
        Bukkit.getLogger().info("Loaded world " + c.name() + " (" + c.environment() + ")");
        return w;
    }

    /** Drops a world from the list, saving it first; refused for the main world or one with players. */
    public boolean unloadWorld(World w, boolean save) {
        // No WorldUnloadEvent is fired, so plugins cannot cancel the unload as they can on Bukkit.
        if (!worlds.contains(w) || worlds.indexOf(w) == 0 || !w.getPlayers().isEmpty()) return false;
        if (save) {
            try {
                w.save();
            } catch (IOException e) {
                Bukkit.getLogger().warning("Could not save " + w.getName() + ": " + e.getMessage());
                return false;
            }
        }
        worlds.remove(w);
        Bukkit.getLogger().info("Unloaded world " + w.getName());
        return true;
    }

    /** A gzipped NBT file of compounds, text and longs: all a new level.dat needs. */
    private static void writeDat(File f, Map<String, Object> root) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(f)))) {
            out.writeByte(10);
            out.writeUTF("");
            writeCompound(out, root);
        }
    }

    private static void writeCompound(DataOutputStream out, Map<?, ?> map) throws IOException {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();
            out.writeByte(v instanceof Map ? 10 : v instanceof Long ? 4 : 8);
            out.writeUTF(e.getKey().toString());
            if (v instanceof Map<?, ?> m) writeCompound(out, m);
            else if (v instanceof Long l) out.writeLong(l);
            else out.writeUTF(v.toString());
        }
        out.writeByte(0);
    }

    // ---- players ----

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    /**
     * Exact and case-sensitive; Bukkit's getPlayer also ignores case and falls back to the closest
     * name that starts with the text.
     */
    public Player getPlayer(String name) { return online.get(name); }

    public Player getPlayer(UUID id) {
        for (Player p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** A player joins, at the place given or where they left (the main spawn the first time). */
    public Player join(String name, Location at) {
        if (online.containsKey(name)) return online.get(name);
        Object[] was = offline.get(name);
        Location loc = at;
        if (loc == null && was != null && getWorld((String) was[1]) != null) {
            loc = new Location(getWorld((String) was[1]), (double) was[2], (double) was[3], (double) was[4]);
        }
        if (loc == null) loc = worlds.get(0).getSpawnLocation();
        Player p = new Player(name, loc, was == null ? 0 : (long) was[0]);
        online.put(name, p);
        System.out.println(name + " joined the game at " + loc);
        // Only PlayerJoinEvent is fired; a Bukkit server fires login events before it.
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** A player leaves; the host keeps when and where. */
    public void quit(String name) {
        // No PlayerQuitEvent is fired, so plugins do not see a player leave as they would on
        // Bukkit.
        Player p = online.remove(name);
        if (p == null) return;
        p.setOnline(false);
        Location l = p.getLocation();
        offline.put(name, new Object[] {System.currentTimeMillis(), l.getWorld().getName(), l.getX(), l.getY(), l.getZ()});
        System.out.println(name + " left the game");
    }

    /** A player walks into an End portal: into the End, or out of it to their respawn or the main spawn. */
    public void portal(Player p) {
        World end = null;
        for (World w : worlds) if (w.getEnvironment() == World.Environment.THE_END && end == null) end = w;
        Location to = p.getWorld().getEnvironment() == World.Environment.THE_END
                ? (p.getRespawnLocation() != null ? p.getRespawnLocation() : worlds.get(0).getSpawnLocation())
                : end == null ? null : end.getSpawnLocation();
        if (to == null) {
            System.out.println("No End is loaded.");
            return;
        }
        PlayerPortalEvent e = new PlayerPortalEvent(p, p.getLocation(), to, PlayerTeleportEvent.TeleportCause.END_PORTAL);
        plugins.callEvent(e);
        if (e.isCancelled()) {
            System.out.println(p.getName() + " stays at " + p.getLocation());
            return;
        }
        p.place(e.getTo());
        System.out.println(p.getName() + " went through the portal to " + p.getLocation());
    }

    // ---- commands ----

    public void addCommand(PluginCommand c) { commands.put(c.getName().toLowerCase(), c); }

    /**
     * Finds the bare name only; Bukkit's command map also holds aliases and a label prefixed with
     * the plugin's name, and keeps the first plugin's command when two share a name.
     */
    public PluginCommand command(String name) { return commands.get(name.toLowerCase()); }

    /** Runs a command line as the sender; false when no such command ran. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (label.equals("say")) {
            String text = "[Server] " + String.join(" ", args);
            for (Player p : getOnlinePlayers()) p.sendMessage(text);
            console.sendMessage(text);
            return true;
        }
        PluginCommand c = commands.get(label);
        if (c == null || !c.getPlugin().isEnabled() || c.getExecutor() == null) return false;
        if (c.getPermission() != null && !sender.hasPermission(c.getPermission())) {
            sender.sendMessage("You do not have permission to run this command.");
            return true;
        }
        try {
            // The boolean that onCommand returns is ignored; Bukkit sends the command's usage text
            // when it is false.
            c.getExecutor().onCommand(sender, c, label, args);
            return true;
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Unhandled error running /" + line, e);
            return false;
        }
    }

    /** One console line: a player's action, stop, or a command. */
    public void line(String text) {
        String[] a = text.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "join" -> join(a[1], a.length >= 6 ? place(a, 2) : null);
                case "quit" -> quit(a[1]);
                case "tp" -> {
                    Player p = online.get(a[1]);
                    System.out.println(p != null && p.teleport(place(a, 2), PlayerTeleportEvent.TeleportCause.COMMAND)
                            ? a[1] + " is now at " + p.getLocation() : a[1] + " was not moved");
                }
                case "portal" -> portal(online.get(a[1]));
                case "stop" -> stopped = true;
                default -> {
                    if (!dispatchCommand(console, text)) console.sendMessage("Unknown command: " + a[0]);
                }
            }
        } catch (RuntimeException e) {
            console.sendMessage("Usage: join NAME [WORLD X Y Z] | quit NAME | tp NAME WORLD X Y Z | portal NAME | stop | a command (" + e + ")");
        }
    }

    private Location place(String[] a, int from) {
        World w = getWorld(a[from]);
        if (w == null) throw new IllegalArgumentException("no world " + a[from]);
        return new Location(w, Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]), Double.parseDouble(a[from + 3]));
    }

    // ---- plugins and ticks ----

    /** Loads a plugin from classes the caller already has, as tests do. */
    public JavaPlugin load(PluginDescriptionFile desc, ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin p = JavaPluginLoader.load(desc, loader, new File(folder, "plugins"));
        loaded.add(p);
        return p;
    }

    /** Loads every jar in plugins/, each after the plugins it soft-depends on. */
    public void loadPlugins() throws IOException {
        File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        Map<String, Object[]> found = new LinkedHashMap<>();
        for (File jar : jars == null ? new File[0] : jars) {
            PluginDescriptionFile d = JavaPluginLoader.describe(jar);
            // A second jar with the same plugin name replaces the first without a word; Bukkit
            // logs an ambiguous plugin name.
            found.put(d.getName(), new Object[] {d, jar});
        }
        List<String> order = new ArrayList<>();
        while (order.size() < found.size()) {
            int before = order.size();
            for (String name : found.keySet()) {
                if (order.contains(name)) continue;
                // Only softdepend orders loading; depend and loadbefore are not read, while Bukkit
                // orders by them too and skips a plugin whose depend is missing.
                boolean ready = ((PluginDescriptionFile) found.get(name)[0]).getSoftDepend().stream()
                        .allMatch(s -> !found.containsKey(s) || order.contains(s));
                if (ready) order.add(name);
            }
            if (order.size() == before) for (String n : found.keySet()) if (!order.contains(n)) order.add(n);
        }
        for (String name : order) {
            try {
                load((PluginDescriptionFile) found.get(name)[0], JavaPluginLoader.loaderFor((File) found.get(name)[1]));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not load " + name, e);
            }
        }
    }

    public void enablePlugins() {
        // All plugins enable after the worlds load; load: STARTUP in plugin.yml, which makes
        // Bukkit enable a plugin before the worlds, is not read.
        for (Plugin p : loaded) {
            Bukkit.getLogger().info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
            plugins.enablePlugin(p);
        }
    }

    public void tick() { scheduler.tick(); }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks until the condition holds, at most for the given time; whether it held. */
    public boolean tickUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            tick();
            Thread.sleep(5);
        }
        return true;
    }

    /** Disables the plugins, last loaded first, and saves the worlds. */
    public void stop() {
        for (int i = loaded.size() - 1; i >= 0; i--) plugins.disablePlugin(loaded.get(i));
        for (Player p : getOnlinePlayers()) quit(p.getName());
        for (World w : worlds) {
            try {
                w.save();
            } catch (IOException e) {
                Bukkit.getLogger().warning("Could not save " + w.getName() + ": " + e.getMessage());
            }
        }
    }

    /** java standin.Host SERVER_FOLDER [--dimensions] */
    public static void main(String[] args) throws Exception {
        Host h = new Host(new File(args.length > 0 ? args[0] : "server"), Arrays.asList(args).contains("--dimensions"));
        h.loadPlugins();
        h.enablePlugins();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) h.lines.add(l);
            } catch (IOException ignored) { }
            h.lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done. Console lines: join NAME [WORLD X Y Z], quit NAME, tp NAME WORLD X Y Z, portal NAME, stop, or a command.");
        while (!h.stopped) {
            long start = System.currentTimeMillis();
            for (String l; !h.stopped && (l = h.lines.poll()) != null; ) h.line(l);
            h.tick();
            Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
        }
        h.stop();
        System.out.println("Stopped.");
        System.exit(0);
    }
}
