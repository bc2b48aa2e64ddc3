// Stand-in for a Paper server (implements org.bukkit.Server): loads plug-in jars by their plugin.yml, runs a
// 20-tick-a-second main thread with the scheduler, keeps worlds, players, operators and the whitelist from plain files
// in the server folder, and takes console/host lines (join, quit, as, click, tab, stop, or a command).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Imitates a Paper server inside one process. Plug-ins come from jars in plugins/ or from a given
 * class loader, and a thread ticks the scheduler 20 times a second, running queued console work
 * before each tick. Operators, the whitelist and world data live in plain files in the server
 * folder rather than in a real server's storage formats. In this class, players only come into
 * being through the console "join" line and are kept in memory.
 */
public class StandInServer implements Server {
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();
    private static final long TICK_NANOS = 50_000_000L;

    final File folder;
    private final Writer latestLog;
    private volatile Consumer<String> output = this::defaultOutput;
    private final Logger logger;
    final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final ConsoleCommandSender console = new Console();
    final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final List<StandInWorld> worlds = new CopyOnWriteArrayList<>();
    private final Set<String> ops = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> whitelist = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
    private final List<JavaPlugin> enabledOrder = new ArrayList<>();
    /** Class loaders of plug-in jars, closed at shutdown so the jars can be replaced. */
    private final List<URLClassLoader> jarLoaders = new CopyOnWriteArrayList<>();

    // server.properties
    private final boolean onlineMode;
    final boolean pvp;
    private final int viewDistance, simulationDistance;
    private volatile boolean whitelistOn;
    private final GameMode defaultGameMode;
    private final Difficulty defaultDifficulty;

    // main thread
    private final Object lock = new Object();
    private final ConcurrentLinkedQueue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private volatile boolean running;
    private final AtomicBoolean stopping = new AtomicBoolean();
    private Thread mainThread;

    // tick statistics: intervals between tick starts (for TPS) and work time per tick (for MSPT), in nanoseconds
    private final Object stats = new Object();
    private final long[] intervals = new long[18000];
    private final long[] workTimes = new long[100];
    private int intervalCount, intervalPos, workCount, workPos;

    /** A server running in the given folder (server.properties, ops.txt, whitelist.txt, worlds.yml, plugins/, logs/). */
    public StandInServer(File folder) {
        this.folder = folder.getAbsoluteFile();
        try {
            Path logs = Files.createDirectories(this.folder.toPath().resolve("logs"));
            latestLog = Files.newBufferedWriter(logs.resolve("latest.log"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        logger = newLogger("");
        Properties props = new Properties();
        File propsFile = new File(this.folder, "server.properties");
        if (propsFile.exists()) {
            try (Reader r = Files.newBufferedReader(propsFile.toPath(), StandardCharsets.UTF_8)) {
                props.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        onlineMode = Boolean.parseBoolean(props.getProperty("online-mode", "true").trim());
        pvp = Boolean.parseBoolean(props.getProperty("pvp", "true").trim());
        whitelistOn = Boolean.parseBoolean(props.getProperty("white-list", "false").trim());
        viewDistance = intProperty(props, "view-distance", 10);
        simulationDistance = intProperty(props, "simulation-distance", 10);
        defaultGameMode = enumProperty(GameMode.class, props.getProperty("gamemode"), GameMode.SURVIVAL);
        defaultDifficulty = enumProperty(Difficulty.class, props.getProperty("difficulty"), Difficulty.EASY);
        ops.addAll(readNames("ops.txt"));
        whitelist.addAll(readNames("whitelist.txt"));
        loadWorlds();
    }

    private static int intProperty(Properties props, String key, int def) {
        try {
            return Integer.parseInt(props.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static <E extends Enum<E>> E enumProperty(Class<E> type, Object value, E def) {
        if (value == null) return def;
        try {
            return Enum.valueOf(type, String.valueOf(value).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- output and logging

    /** Replaces the sink every printed line goes through (default: System.out plus logs/latest.log). */
    public void setOutput(Consumer<String> sink) { output = sink; }

    void print(String line) { output.accept(line); }

    /** Prints text as seen by a player: each line as "[NAME] line". */
    void printFor(String name, String text) {
        for (String line : text.split("\n", -1)) print("[" + name + "] " + line);
    }

    private synchronized void defaultOutput(String line) {
        System.out.println(line);
        try {
            latestLog.write(line + "\n");
            latestLog.flush();
        } catch (IOException ignored) {
            // latest.log is closed after shutdown; the line still went to System.out
        }
    }

    /** A logger whose records print as "[HH:mm:ss LEVEL]: prefix message", followed by any stack trace. */
    private Logger newLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + LocalTime.now().format(CLOCK) + " " + r.getLevel().getName() + "]: " + prefix + FORMATTER.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) print(line);
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /** An item as printed: TYPE [xAMOUNT] ["Display name"] [| lore line]... */
    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) sb.append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.displayName() != null) sb.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.lore() != null) for (Component line : meta.lore()) sb.append(" | ").append(plain(line));
        return sb.toString();
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(@NotNull Component message) {
            for (String line : plain(message).split("\n", -1)) print(line);
        }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
    }

    // ---------------------------------------------------------------- files: names, worlds, properties

    private List<String> readNames(String file) {
        Path path = folder.toPath().resolve(file);
        if (!Files.exists(path)) return List.of();
        try {
            return Files.readAllLines(path, StandardCharsets.UTF_8).stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeNames(String file, Set<String> names) {
        try {
            Files.write(folder.toPath().resolve(file), names, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not write " + file, e);
        }
    }

    private Map<String, Object> readWorldsFile() {
        File file = new File(folder, "worlds.yml");
        if (!file.exists()) return new LinkedHashMap<>();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Object root = new Yaml().load(in);
            Map<String, Object> out = new LinkedHashMap<>();
            if (root instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void loadWorlds() {
        for (Map.Entry<String, Object> w : readWorldsFile().entrySet()) {
            Map<?, ?> p = w.getValue() instanceof Map<?, ?> m ? m : Map.of();
            Map<EntityType, Integer> entities = new LinkedHashMap<>();
            if (p.get("entities") instanceof Map<?, ?> m) m.forEach((k, v) -> {
                EntityType type = enumProperty(EntityType.class, k, null);
                if (type == null || type == EntityType.PLAYER) logger.warning("worlds.yml: " + w.getKey() + ": unknown entity type " + k);
                else entities.put(type, number(v).intValue());
            });
            Map<Material, Integer> tiles = new LinkedHashMap<>();
            if (p.get("tile-entities") instanceof Map<?, ?> m) m.forEach((k, v) -> {
                Material type = Material.matchMaterial(String.valueOf(k));
                if (type == null) logger.warning("worlds.yml: " + w.getKey() + ": unknown material " + k);
                else tiles.put(type, number(v).intValue());
            });
            worlds.add(new StandInWorld(this, w.getKey(), number(p.get("seed")).longValue(),
                    enumProperty(Difficulty.class, p.get("difficulty"), defaultDifficulty), number(p.get("time")).longValue(),
                    Boolean.TRUE.equals(p.get("storm")), Boolean.TRUE.equals(p.get("thundering")),
                    number(p.get("chunks")).intValue(), entities, tiles));
        }
        if (worlds.isEmpty()) worlds.add(new StandInWorld(this, "world", 0, defaultDifficulty, 0, false, false, 0, Map.of(), Map.of()));
    }

    private static Number number(Object value) { return value instanceof Number n ? n : 0; }

    /** Replaces one world's entry in worlds.yml. */
    synchronized void saveWorld(String name, Map<String, Object> state) {
        Map<String, Object> all = readWorldsFile();
        all.put(name, state);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(folder.toPath().resolve("worlds.yml"), new Yaml(options).dump(all), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    boolean isOp(String name) { return ops.contains(name); }

    void setOp(String name, boolean value) {
        if (value ? ops.add(name) : ops.remove(name)) writeNames("ops.txt", ops);
    }

    void setWhitelisted(String name, boolean value) {
        if (value ? whitelist.add(name) : whitelist.remove(name)) writeNames("whitelist.txt", whitelist);
    }

    /** A player known by name only (not online). */
    private final class Offline implements OfflinePlayer {
        private final String name;

        Offline(String name) { this.name = name; }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return StandInPlayer.uuidOf(name); }
        @Override public boolean isOnline() { return getPlayerExact(name) != null; }
        @Override public Player getPlayer() { return getPlayerExact(name); }
        @Override public boolean isOp() { return ops.contains(name); }
        @Override public void setOp(boolean value) { StandInServer.this.setOp(name, value); }
        @Override public void setWhitelisted(boolean value) { StandInServer.this.setWhitelisted(name, value); }
        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(getUniqueId()); }
        @Override public int hashCode() { return getUniqueId().hashCode(); }
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    @Override public String getName() { return "Paper"; }
    /**
     * A fixed string with a fixed Minecraft version. A real Paper server reports its own build and
     * the game version it actually runs.
     */
    @Override public String getVersion() { return "stand-in (MC: 1.20.4)"; }
    @Override public String getMinecraftVersion() { return "1.20.4"; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override public Player getPlayerExact(String name) {
        for (StandInPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new Offline(name);
    }

    @Override public Set<OfflinePlayer> getOperators() { return playersNamed(ops); }
    @Override public Set<OfflinePlayer> getWhitelistedPlayers() { return playersNamed(whitelist); }

    private Set<OfflinePlayer> playersNamed(Set<String> names) {
        Set<OfflinePlayer> out = new LinkedHashSet<>();
        for (String name : names) out.add(getOfflinePlayer(name));
        return out;
    }

    @Override public boolean hasWhitelist() { return whitelistOn; }

    /** Also rewrites the white-list= line of server.properties. */
    @Override public synchronized void setWhitelist(boolean value) {
        whitelistOn = value;
        Path path = folder.toPath().resolve("server.properties");
        try {
            List<String> lines = Files.exists(path) ? new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8)) : new ArrayList<>();
            boolean found = false;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("white-list=")) {
                    lines.set(i, "white-list=" + value);
                    found = true;
                }
            }
            if (!found) lines.add("white-list=" + value);
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not update server.properties", e);
        }
    }

    @Override public boolean getOnlineMode() { return onlineMode; }
    @Override public int getViewDistance() { return viewDistance; }
    @Override public int getSimulationDistance() { return simulationDistance; }
    @Override public GameMode getDefaultGameMode() { return defaultGameMode; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override public World getWorld(String name) {
        // The match is case-sensitive. A real server stores worlds under lower-cased names, so it
        // finds "World" when asked for "world".
        for (StandInWorld w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /** Player data lives only in memory in the stand-in, so there is nothing to write. */
    @Override public void savePlayers() {}

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, not " + size);
        return new StandInInventory(owner, size, title);
    }

    /** 1, 5 and 15 minute averages of the real ticks per second (at most 20; what exists before a window fills). */
    @Override public double[] getTPS() {
        synchronized (stats) {
            return new double[] {tps(1200), tps(6000), tps(18000)};
        }
    }

    private double tps(int window) {
        int n = Math.min(window, intervalCount);
        if (n == 0) return 20.0;
        long sum = 0;
        for (int i = 1; i <= n; i++) sum += intervals[Math.floorMod(intervalPos - i, intervals.length)];
        return sum == 0 ? 20.0 : Math.min(20.0, n * 1e9 / sum);
    }

    /** Mean work time per tick over the last 100 ticks, in milliseconds. */
    @Override public double getAverageTickTime() {
        synchronized (stats) {
            if (workCount == 0) return 0;
            long sum = 0;
            for (int i = 0; i < workCount; i++) sum += workTimes[i];
            return sum / (double) workCount / 1e6;
        }
    }

    // ---------------------------------------------------------------- plug-ins

    /** Loads every jar in plugins/ (errors are logged, the other jars still load). */
    public void loadPlugins() {
        File dir = new File(folder, "plugins");
        dir.mkdirs();
        File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(jar);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "'", t);
            }
        }
    }

    /** Loads a plug-in jar by its plugin.yml; throws when it cannot be loaded. */
    public Plugin loadPlugin(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
                // Resources come from the jar first, so getResource("config.yml") is the plug-in's own.
                @Override public URL getResource(String name) {
                    URL own = findResource(name);
                    return own != null ? own : super.getResource(name);
                }
            };
            jarLoaders.add(loader);
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
            return load(loader, yml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads a plug-in whose plugin.yml and classes come from the loader (e.g. the class path in tests). */
    public Plugin loadPlugin(ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml on " + loader);
        try {
            return load(loader, yml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JavaPlugin load(ClassLoader loader, URL yml) throws IOException {
        PluginDescriptionFile description;
        // Uncached, so a jar rewritten at the same path is read afresh.
        java.net.URLConnection connection = yml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            description = new PluginDescriptionFile(in);
        }
        if (pluginManager.getPlugin(description.getName()) != null)
            throw new IllegalStateException("A plug-in named " + description.getName() + " is already loaded");
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create main class " + description.getMain() + " of " + description.getName(), e);
        }
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader,
                newLogger("[" + description.getName() + "] "));
        plugin.getLogger().info("Loading " + plugin);
        plugin.onLoad();
        pluginManager.plugins.add(plugin);
        return plugin;
    }

    /** Registers permissions, enables the plug-ins (depend/softdepend first), logs Done and starts the main thread. */
    public void start() {
        if (mainThread != null) throw new IllegalStateException("Already started");
        Bukkit.setServer(this);
        for (JavaPlugin p : pluginManager.plugins) for (Permission perm : p.getDescription().getPermissions()) pluginManager.addPermission(perm);
        Set<String> loaded = new HashSet<>();
        for (JavaPlugin p : pluginManager.plugins) loaded.add(p.getName());
        Set<String> handled = new HashSet<>();
        List<JavaPlugin> pending = new ArrayList<>(pluginManager.plugins);
        while (!pending.isEmpty()) {
            JavaPlugin next = null;
            for (JavaPlugin p : pending) {
                List<String> before = new ArrayList<>(p.getDescription().getDepend());
                before.addAll(p.getDescription().getSoftDepend());
                if (before.stream().noneMatch(d -> loaded.contains(d) && !handled.contains(d))) {
                    next = p;
                    break;
                }
            }
            if (next == null) {
                for (JavaPlugin p : pending) logger.severe("Could not enable " + p + ": circular dependency");
                break;
            }
            pending.remove(next);
            handled.add(next.getName());
            List<String> missing = next.getDescription().getDepend().stream()
                    .filter(d -> pluginManager.getPlugin(d) == null || !pluginManager.getPlugin(d).isEnabled()).toList();
            if (missing.isEmpty()) enable(next);
            else logger.severe("Could not enable " + next + ": missing dependency " + String.join(", ", missing));
        }
        logger.info("Done");
        synchronized (lock) {
            running = true;
        }
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
    }

    private void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin);
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
            enabledOrder.add(plugin);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error while enabling " + plugin + "; it stays disabled", t);
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterEvents(plugin);
        }
    }

    /** Disables the plug-ins in reverse order (onDisable, then their tasks are cancelled), stops the server. */
    public void shutdown() {
        if (!stopping.compareAndSet(false, true)) return;
        logger.info("Stopping server");
        onMain(() -> {
            for (int i = enabledOrder.size() - 1; i >= 0; i--) {
                JavaPlugin plugin = enabledOrder.get(i);
                plugin.getLogger().info("Disabling " + plugin);
                try {
                    plugin.onDisable();
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Error while disabling " + plugin, t);
                }
                plugin.setEnabled(false);
                scheduler.cancelTasks(plugin);
                pluginManager.unregisterEvents(plugin);
            }
            enabledOrder.clear();
        });
        synchronized (lock) {
            running = false;
        }
        if (mainThread != null && mainThread != Thread.currentThread()) {
            try {
                mainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.shutdown();
        for (URLClassLoader loader : jarLoaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        synchronized (this) {
            try {
                latestLog.close();
            } catch (IOException ignored) {
                // nothing more to write
            }
        }
    }

    boolean isStopped() { return stopping.get(); }

    // ---------------------------------------------------------------- main thread

    private void tickLoop() {
        long next = System.nanoTime();
        long last = -1;
        while (running) {
            long start = System.nanoTime();
            for (Runnable r; (r = mainQueue.poll()) != null; ) r.run();
            try {
                scheduler.advance(1);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception while ticking", t);
            }
            long work = System.nanoTime() - start;
            synchronized (stats) {
                if (last >= 0) {
                    intervals[intervalPos] = start - last;
                    intervalPos = (intervalPos + 1) % intervals.length;
                    intervalCount = Math.min(intervalCount + 1, intervals.length);
                }
                workTimes[workPos] = work;
                workPos = (workPos + 1) % workTimes.length;
                workCount = Math.min(workCount + 1, workTimes.length);
            }
            last = start;
            next += TICK_NANOS;
            if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime(); // far behind: do not catch up
            for (long wait; (wait = next - System.nanoTime()) > 0; ) LockSupport.parkNanos(wait);
        }
        for (Runnable r; (r = mainQueue.poll()) != null; ) r.run();
    }

    /** Runs the action on the main thread (inline when already on it or when it is not running) and waits for it. */
    private void onMain(Runnable action) {
        FutureTask<Void> task = new FutureTask<>(action, null);
        boolean inline;
        synchronized (lock) {
            inline = !running || Thread.currentThread() == mainThread;
            if (!inline) mainQueue.add(task);
        }
        if (inline) task.run();
        try {
            task.get();
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, "Exception on the main thread", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Moves the scheduler clock forward and runs every task now due (each repeating task at most once). */
    public void advanceTicks(long ticks) { onMain(() -> scheduler.advance(ticks)); }

    // ---------------------------------------------------------------- console lines

    /** Executes one console line on the main thread and waits until it has run; "stop" shuts the server down. */
    public void runLine(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        if (trimmed.equalsIgnoreCase("stop")) {
            shutdown();
            return;
        }
        onMain(() -> handleLine(line.stripLeading()));
    }

    private void handleLine(String line) {
        String[] p = line.split(" ", 3);
        String arg = p.length > 1 ? p[1].strip() : "";
        String rest = p.length > 2 ? p[2] : "";
        switch (p[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                if (arg.isEmpty()) print("Usage: join NAME");
                else if (getPlayerExact(arg) != null) print(arg + " is already online");
                else {
                    StandInPlayer player = new StandInPlayer(this, arg, worlds.get(0));
                    players.add(player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                    logger.info(arg + " joined the game");
                }
            }
            case "quit" -> {
                StandInPlayer player = online(arg);
                if (player != null) {
                    removePlayer(player);
                    logger.info(player.getName() + " left the game");
                }
            }
            case "as" -> {
                StandInPlayer player = online(arg);
                if (player != null) player.performCommand(rest.strip());
            }
            case "click" -> {
                StandInPlayer player = online(arg);
                if (player == null) return;
                try {
                    click(player, Integer.parseInt(rest.strip()));
                } catch (NumberFormatException e) {
                    print("Usage: click NAME SLOT");
                }
            }
            case "tab" -> tab(arg, rest);
            default -> dispatch(console, line.strip());
        }
    }

    private StandInPlayer online(String name) {
        for (StandInPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        print("Player " + name + " is not online");
        return null;
    }

    /** Closes the player's open inventory and removes the player. */
    void removePlayer(StandInPlayer player) {
        player.closeInventory();
        players.remove(player);
    }

    /** A click on a raw slot of the view: the open inventory first, then the player's 27 main and 9 hotbar slots. */
    private void click(StandInPlayer player, int rawSlot) {
        Inventory top = player.openInventory;
        if (top == null) {
            printFor(player.getName(), "has no inventory open");
            return;
        }
        Inventory clicked;
        int slot;
        if (rawSlot >= 0 && rawSlot < top.getSize()) {
            clicked = top;
            slot = rawSlot;
        } else if (rawSlot >= top.getSize() && rawSlot < top.getSize() + 36) {
            int i = rawSlot - top.getSize();
            clicked = player.getInventory();
            slot = i < 27 ? i + 9 : i - 27;
        } else {
            printFor(player.getName(), "clicked outside the inventory (slot " + rawSlot + ")");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player, top, rawSlot);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        ItemStack item = clicked.getItem(slot);
        if (item != null) {
            clicked.setItem(slot, null);
            printFor(player.getName(), "took " + describe(item));
        }
    }

    /** Prints the completions of the last token of the line (a command name when the line has no space yet). */
    private void tab(String senderName, String line) {
        CommandSender sender = senderName.equalsIgnoreCase("console") ? console : online(senderName);
        if (sender == null) return;
        String[] parts = line.split(" ", -1);
        String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        List<String> completions = new ArrayList<>();
        if (parts.length == 1) {
            for (JavaPlugin p : pluginManager.plugins) {
                if (!p.isEnabled()) continue;
                for (String name : p.getDescription().getCommands().keySet()) {
                    PluginCommand c = p.getCommand(name);
                    List<String> labels = new ArrayList<>(List.of(c.getName()));
                    labels.addAll(c.getAliases());
                    for (String l : labels) if (l.toLowerCase(Locale.ROOT).startsWith(label.toLowerCase(Locale.ROOT))) completions.add(l);
                }
            }
        } else {
            PluginCommand command = findCommand(label);
            if (command == null) {
                sender.sendMessage(Component.text("Unknown command: " + label));
                return;
            }
            completions = command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        }
        String text = "tab: " + String.join(", ", completions);
        if (sender instanceof Player player) printFor(player.getName(), text);
        else print(text);
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin p : pluginManager.plugins) {
            PluginCommand c = p.isEnabled() ? p.getCommand(label) : null;
            if (c != null) return c;
        }
        return null;
    }

    /** Runs a command line (optional leading '/') for the sender; false when the command is unknown. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) return false;
        String[] parts = line.split(" ");
        PluginCommand command = findCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + parts[0]));
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName(), t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }
}
