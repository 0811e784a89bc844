package fyi.coolapps.endresetscheduler;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Protection stone regions in the managed End worlds: keeps new regions out of zones closed to stones, removes regions
 * from closed zones and after a reset, gives stones back to their owners, and delivers what is owed to players who were
 * away.
 *
 * ProtectionStones (PS) is reached only through method handles bound in {@link #hook()}, so a PS jar with other
 * signatures fails the hook instead of breaking this plugin.
 */
final class Stones implements Listener {

    /** The zones {@link #closedZoneOf(int[])} can return. */
    static final String ISLAND = "main-island", OUTER = "outer";

    private final EndResetScheduler plugin;
    private final File owedFile;
    /**
     * Owner to stone types, one entry per stone, so a repeated type means several stones of it.
     */
    private final Map<UUID, List<String>> owed = new HashMap<>();
    private Plugin ps;
    /**
     * Null once hooked; ready() needs it null.
     */
    private String problem = "ProtectionStones is not installed";
    /** The create-event class the listener is registered for; a PS reload brings a new one. */
    private Class<?> listening;
    private MethodHandle isPSRegion, fromWGRegion, createItem, blockOptionsByType, regionManager, rmGetRegions,
            regGetWorld, regGetOwners, regDelete, regGetProtectBlock, regGetTypeOptions, regGetWGRegion,
            wgMin, wgMax, evRegion, evPlayer, typeOf, groupMerged, mergedTypeOptions;
    /**
     * Null when this PS has no merged regions.
     */
    private Class<?> groupClass;

    Stones(EndResetScheduler plugin) {
        this.plugin = plugin;
        owedFile = new File(plugin.getDataFolder(), "stones-owed.yml");
        loadOwed();
    }

    /**
     * Binds the PS calls and the create-event listener to the installed plugin, once per plugin instance. False (with
     * {@link #problem} set) when PS is missing, disabled or cannot be bound.
     */
    boolean hook() {
        Plugin p = Bukkit.getPluginManager().getPlugin("ProtectionStones");
        if (p == null || !p.isEnabled()) {
            ps = null;
            problem = "ProtectionStones is not installed";
            return false;
        }
        // A hook already bound to this same PS instance is reused. A PS reload gives a new
        // instance, so every handle is bound again.
        if (ps == p && problem == null) return true;
        try {
            ClassLoader cl = p.getClass().getClassLoader();
            // A public lookup finds only public members, so a PS version that hides any of these
            // fails the hook as a whole.
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            // The WorldGuard and WorldEdit types are resolved through PS's class loader, so they
            // are the ones PS's own signatures use.
            Class<?> main = Class.forName("dev.espi.protectionstones.ProtectionStones", false, cl),
                     region = Class.forName("dev.espi.protectionstones.PSRegion", false, cl),
                     block = Class.forName("dev.espi.protectionstones.PSProtectBlock", false, cl),
                     wgUtils = Class.forName("dev.espi.protectionstones.utils.WGUtils", false, cl),
                     wgRegion = Class.forName("com.sk89q.worldguard.protection.regions.ProtectedRegion", false, cl),
                     manager = Class.forName("com.sk89q.worldguard.protection.managers.RegionManager", false, cl),
                     vector = Class.forName("com.sk89q.worldedit.math.BlockVector3", false, cl);
            Class<? extends Event> created = Class.forName("dev.espi.protectionstones.event.PSCreateEvent", true, cl)
                    .asSubclass(Event.class);
            isPSRegion = l.findStatic(main, "isPSRegion", MethodType.methodType(boolean.class, wgRegion));
            createItem = l.findStatic(main, "createProtectBlockItem", MethodType.methodType(ItemStack.class, block));
            blockOptionsByType = l.findStatic(main, "getBlockOptions", MethodType.methodType(block, String.class));
            fromWGRegion = l.findStatic(region, "fromWGRegion", MethodType.methodType(region, World.class, wgRegion));
            regionManager = l.findStatic(wgUtils, "getRegionManagerWithWorld", MethodType.methodType(manager, World.class));
            rmGetRegions = l.findVirtual(manager, "getRegions", MethodType.methodType(Map.class));
            regGetWorld = l.findVirtual(region, "getWorld", MethodType.methodType(World.class));
            regGetOwners = l.findVirtual(region, "getOwners", MethodType.methodType(ArrayList.class));
            regDelete = l.findVirtual(region, "deleteRegion", MethodType.methodType(boolean.class, boolean.class));
            regGetProtectBlock = l.findVirtual(region, "getProtectBlock", MethodType.methodType(Block.class));
            regGetTypeOptions = l.findVirtual(region, "getTypeOptions", MethodType.methodType(block));
            regGetWGRegion = l.findVirtual(region, "getWGRegion", MethodType.methodType(wgRegion));
            wgMin = l.findVirtual(wgRegion, "getMinimumPoint", MethodType.methodType(vector));
            wgMax = l.findVirtual(wgRegion, "getMaximumPoint", MethodType.methodType(vector));
            // This reads the public field "type" of the stone options, not a method.
            typeOf = l.findGetter(block, "type", String.class);
            evRegion = l.findVirtual(created, "getRegion", MethodType.methodType(region));
            evPlayer = l.findVirtual(created, "getPlayer", MethodType.methodType(Player.class));
            // Merged regions are optional: without them every region gives back its own stone only.
            try {
                groupClass = Class.forName("dev.espi.protectionstones.PSGroupRegion", false, cl);
                Class<?> merged = Class.forName("dev.espi.protectionstones.PSMergedRegion", false, cl);
                groupMerged = l.findVirtual(groupClass, "getMergedRegions", MethodType.methodType(List.class));
                mergedTypeOptions = l.findVirtual(merged, "getTypeOptions", MethodType.methodType(block));
            } catch (ReflectiveOperationException | LinkageError e) {
                groupClass = null;
            }
            // The create listener is registered once per event class: a re-hook after a PS reload
            // with a new class loader listens to its new class, and one with the same class adds no
            // second listener.
            if (listening != created) {
                Bukkit.getPluginManager().registerEvent(created, this, EventPriority.HIGH,
                        (listener, event) -> onCreate(event), plugin, true);
                listening = created;
            }
            ps = p;
            problem = null;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            ps = null;
            problem = "ProtectionStones " + p.getDescription().getVersion() + " is installed, but this version of " +
                    "End Reset Scheduler cannot work with it (" + e + ")";
            return false;
        }
    }

    /** A PS call, with an incompatible jar's surprises (linkage, an {@link Error}) wrapped like a reflective failure. */
    private static Object call(MethodHandle h, Object... args) throws ReflectiveOperationException {
        try {
            // Every failure comes out as an InvocationTargetException, so callers catching
            // ReflectiveOperationException also catch errors thrown inside PS.
            return h.invokeWithArguments(args);
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
    }

    /** Whether a ProtectionStones plugin is present at all - that is, whether there is anything to do about stones. */
    boolean installed() { return Bukkit.getPluginManager().getPlugin("ProtectionStones") != null; }

    /** Whether stones can be acted on: PS is hooked without a problem and still enabled. */
    boolean ready() { return ps != null && problem == null && ps.isEnabled(); }

    String problem() { return problem; }

    /** The zone closed to stones that a region of this box touches, or null; always null without pro. */
    String closedZoneOf(int[] box) {
        // Without pro, no zone is closed and stones go anywhere.
        if (!plugin.pro()) return null;
        Settings s = plugin.settings();
        int h = plugin.islandHalf();
        // The island is tested first, so a box that touches both zones reports ISLAND.
        if (!s.stonesIsland && EndFiles.touchesIsland(box[0], box[1], box[2], box[3], h)) return ISLAND;
        if (!s.stonesOuter  && EndFiles.touchesOuter(box[0], box[1], box[2], box[3], h)) return OUTER;
        return null;
    }

    /** The XZ box of a PS region through WorldGuard: min x, min z, max x, max z. */
    private int[] box(Object psRegion) throws ReflectiveOperationException {
        Object wg = call(regGetWGRegion, psRegion);
        Object min = call(wgMin, wg), max = call(wgMax, wg);
        // This order (min x, min z, max x, max z) is the one closedZoneOf and EndFiles expect.
        return new int[] { coord(min, "x"), coord(min, "z"), coord(max, "x"), coord(max, "z") };
    }

    /** One axis of a vector, read through x() or, failing that, getX(). */
    private static int coord(Object vector, String axis) throws ReflectiveOperationException {
        Method m;
        // The vector may expose x() or getX(); either is accepted.
        try { m = vector.getClass().getMethod(axis); }
        catch (NoSuchMethodException e) { m = vector.getClass().getMethod("get" + axis.toUpperCase(Locale.ROOT)); }
        return ((Number) m.invoke(vector)).intValue();
    }

    /** A new region inside a closed zone is not created at all, and its player is told why. */
    private void onCreate(Event e) {
        // A PS create event that cannot be cancelled is never blocked.
        if (!(e instanceof Cancellable c) || c.isCancelled()) return;
        try {
            Object region = call(evRegion, e);
            World w = (World) call(regGetWorld, region);
            if (w == null || !plugin.managedWorlds().contains(w.getName())) return;
            Object who = call(evPlayer, e);
            // Without a player, the creation is still blocked, but nobody is told.
            Player p = who instanceof Player pl ? pl : null;
            if (p != null && p.hasPermission("endreset.stones.bypass")) return;
            String zone = closedZoneOf(box(region));
            if (zone == null) return;
            c.setCancelled(true);
            if (p != null) plugin.tellKey(p, "stones-blocked", "zone", plugin.messages().plain("stones-zone." + zone));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Fail open: the region is created.
            plugin.getLogger().warning("ProtectionStones: a new region could not be checked (" + ex + ").");
        }
    }

    /** The PS regions of a world, via its WorldGuard region manager. */
    private List<Object> regions(World w) throws ReflectiveOperationException {
        List<Object> out = new ArrayList<>();
        Object rm = call(regionManager, w);
        if (rm == null) return out;
        Object all = call(rmGetRegions, rm);
        // Anything but a Map yields no regions rather than an error.
        Collection<?> wgs = all instanceof Map<?, ?> m ? m.values() : new ArrayList<>();
        // This iterates a snapshot of the values.
        for (Object r : new ArrayList<>(wgs)) {
            if (!Boolean.TRUE.equals(call(isPSRegion, r))) continue;
            Object psr = call(fromWGRegion, w, r);
            if (psr != null) out.add(psr);
        }
        return out;
    }

    /** How many PS regions of the managed worlds sit in a closed zone; 0 when they cannot be read. */
    int inClosedZones() {
        if (!ready()) return 0;
        int n = 0;
        for (String name : plugin.managedWorlds()) {
            World w = Bukkit.getWorld(name);
            if (w == null) continue;
            try {
                // One unreadable world makes the whole count 0, not a partial count.
                for (Object r : regions(w)) if (closedZoneOf(box(r)) != null) n++;
            } catch (ReflectiveOperationException | RuntimeException e) { return 0; }
        }
        return n;
    }

    /**
     * Removes the regions already sitting in a closed zone, with their stones given back or deleted per config, and
     * logs how many went in each world.
     */
    void clearClosedZones() {
        Settings s = plugin.settings();
        // There is nothing to clear with "keep", or when both zones are open to stones.
        if (!ready() || !plugin.pro() || s.stonesExisting.equals("keep") || (s.stonesIsland && s.stonesOuter)) return;
        for (String name : plugin.managedWorlds()) {
            World w = Bukkit.getWorld(name);
            if (w == null) continue;
            int removed = 0, given = 0;
            try {
                for (Object r : regions(w)) {
                    String zone = closedZoneOf(box(r));
                    if (zone == null) continue;
                    // In closed zones the protect block is deleted with the region; after a reset
                    // (afterReset) it is not.
                    int g = remove(r, true, "stones-why-closed");
                    // A region PS refused to delete is neither counted nor given back.
                    if (g < 0) continue;
                    removed++;
                    given += g;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                plugin.getLogger().warning("ProtectionStones: the regions of " + name + " could not be read (" + e + ").");
                // Regions removed in this world before the failure are not logged.
                continue;
            }
            if (removed > 0) plugin.getLogger().info(name + ": " + removed +
                    " protection stone region(s) removed from zones closed to stones in config.yml" +
                    (s.stonesExisting.equals("return") ? ", " + given + " stone(s) given back to their owners." :
                    ", their stones deleted."));
        }
    }

    /**
     * After a reset: removes the PS regions whose protect block is not kept.
     * @return A note for the reply when some were removed or the regions could not be read, else null.
     */
    String afterReset(World w, EndFiles.Keep keep) {
        Settings s = plugin.settings();
        if (!ready() || s.stonesExisting.equals("keep")) return null;
        int removed = 0, given = 0;
        try {
            for (Object r : regions(w)) {
                Block b = (Block) call(regGetProtectBlock, r);
                // A region whose protect block the reset keeps, or which has no protect block,
                // stays.
                if (b == null || keep.block(b.getX(), b.getZ())) continue;
                int g = remove(r, false, "stones-why-reset");
                if (g < 0) continue;
                removed++;
                given += g;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Removals made before the failure go unmentioned in the note.
            return "the protection stone regions could not be read (" + e + ")";
        }
        if (removed == 0) return null;
        return removed + " protection stone region(s) removed with their stones" +
                (s.stonesExisting.equals("return") ? ", " + given + " stone(s) given back to their owners" : "");
    }

    /**
     * Deletes one PS region, having first read its owner and stone types if they are to be given back. The owner may be
     * offline - that is what stones-owed is for.
     * @return How many stones were given or owed to the owner, or -1 for a region PS did not delete.
     */
    private int remove(Object region, boolean deleteBlock, String why) throws ReflectiveOperationException {
        boolean give = plugin.settings().stonesExisting.equals("return");
        List<String> types = new ArrayList<>();
        UUID owner = null;
        if (give) {
            // Owner and types are read before the delete, while the region still exists.
            Object opts = call(regGetTypeOptions, region);
            String type = opts == null ? null : (String) call(typeOf, opts);
            if (type != null) types.addAll(mergedTypes(region, type));
            Object owners = call(regGetOwners, region);
            // Only the first owner gets stones back; other owners get none.
            if (owners instanceof List<?> l && !l.isEmpty()) owner = (UUID) l.get(0);
        }
        if (!Boolean.TRUE.equals(call(regDelete, region, deleteBlock))) return -1;
        // A region with no owner or no readable type is still deleted and counted, with 0 stones.
        if (give && owner != null && !types.isEmpty()) {
            deliver(owner, types, why);
            // One stone per type: a group merged from three regions gives 3.
            return types.size();
        }
        return 0;
    }

    /** The stone types a region AND everything merged into it used to be - the base alone on unmerged regions. */
    private List<String> mergedTypes(Object region, String own) {
        List<String> out = new ArrayList<>();
        if (groupClass != null && groupClass.isInstance(region)) {
            try {
                Object list = call(groupMerged, region);
                if (list instanceof List<?> l && !l.isEmpty()) {
                    for (Object m : l) {
                        Object opts = call(mergedTypeOptions, m);
                        String t = opts == null ? null : (String) call(typeOf, opts);
                        if (t != null) out.add(t);
                    }
                    // When the group yields any type, those replace the base type, which is not
                    // added separately.
                    if (!out.isEmpty()) return out;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) { /* the base stone alone */ }
        }
        // This is reached for an unmerged region, an empty or unreadable merged list, or a failed
        // read.
        out.add(own);
        return out;
    }

    /** Gives now when the owner is online, otherwise owes the stones in stones-owed.yml. */
    private void deliver(UUID owner, List<String> types, String why) {
        Player p = Bukkit.getPlayer(owner);
        if (p != null && p.isOnline()) { give(p, types, why); return; }
        // Stones owed to someone accumulate, and each change is written at once so that it
        // outlives a restart.
        owed.computeIfAbsent(owner, k -> new ArrayList<>()).addAll(types);
        saveOwed();
    }

    /** Puts stone items of the given types in the player's inventory, dropping what will not fit, and tells them. */
    private void give(Player p, List<String> types, String why) {
        int n = 0;
        for (String t : types) {
            try {
                Object opts = call(blockOptionsByType, t);
                if (opts == null) {
                    plugin.getLogger().warning("ProtectionStones has no stone of type " + t + " any more: " +
                            p.getName() + " gets nothing for it.");
                    continue;
                }
                ItemStack item = (ItemStack) call(createItem, opts);
                // Items that do not fit are dropped at the player's feet rather than lost.
                for (ItemStack left : p.getInventory().addItem(item).values())
                    p.getWorld().dropItemNaturally(p.getLocation(), left);
                // This counts each type given, including items that were dropped.
                n++;
            } catch (ReflectiveOperationException | RuntimeException e) {
                plugin.getLogger().warning("A protection stone could not be given back to " + p.getName() + " (" + e + ").");
            }
        }
        if (n > 0) plugin.tellKey(p, "stones-returned", "count", n, "why", plugin.messages().plain(why));
    }

    /**
     * At MONITOR the join has been fully processed before anything is taken from the owed list.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // The entry is taken out before the delay, so a second join cannot hand the same stones out
        // twice; the file keeps it until they are given, so a stop within the delay loses none.
        List<String> types = owed.remove(p.getUniqueId());
        if (types == null || types.isEmpty()) return;
        // 40 ticks is 2 seconds at the normal 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the player left, or PS is no longer ready, the stones go back into the owed list.
            if (!p.isOnline() || !ready()) { // still owed until the next join
                owed.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>()).addAll(types);
                saveOwed();
                return;
            }
            give(p, types, "stones-why-away");
            saveOwed();
        }, 40L);
    }

    /** How many stones are owed across all players (status). */
    int owedCount() {
        int n = 0;
        for (List<String> l : owed.values()) n += l.size();
        return n;
    }

    private void loadOwed() {
        if (!owedFile.isFile()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(owedFile);
        for (String k : y.getKeys(false)) {
            try {
                List<String> l = y.getStringList(k);
                // Keys that are not UUIDs are skipped, and so are empty lists.
                if (!l.isEmpty()) owed.put(UUID.fromString(k), new ArrayList<>(l));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /** Writes the owed stones, or deletes the file when nothing is owed. */
    private void saveOwed() {
        YamlConfiguration y = new YamlConfiguration();
        y.options().header("Protection stones End Reset Scheduler owes to players who were away; each gets theirs " +
                "when they next join.");
        for (Map.Entry<UUID, List<String>> e : owed.entrySet()) y.set(e.getKey().toString(), e.getValue());
        try {
            if (owed.isEmpty()) {
                // An empty owed map leaves no file. If the delete fails, it is retried when the
                // JVM exits.
                if (owedFile.isFile() && !owedFile.delete()) owedFile.deleteOnExit();
                return;
            }
            owedFile.getParentFile().mkdirs();
            y.save(owedFile);
        } catch (IOException e) {
            plugin.getLogger().warning("stones-owed.yml could not be written (" + e + "): stones owed to players away are kept until the server stops.");
        }
    }

}
