/*
 * Exercises the /tm admin commands through console lines and "as NAME" lines on a server built by
 * start(), which writes operators in ops.txt, a server.properties with a motd, and two worlds with
 * set seeds, times and entity counts in worlds.yml. Each test runs a command, then checks the
 * exact lines printed since that run with has(), the absence of text with hasNo(), and the
 * resulting state through the Bukkit API. Lines sent to a player appear with the player's name in
 * brackets, and console lines appear bare. Most tests also cover the console acting without a
 * player, unknown players and bad arguments.
 */
package com.brivilix.serverdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The /tm admin tools, typed at the console and by an operator (Alice); Bob is not an operator. */
class ToolsTest {

    /**
     * The overworld holds 20 entities (4 hostile, 3 animals, 4 items, 5 orbs, a villager, an
     * armour stand and 2 arrows), which with the two joined players gives the 22 that worldinfo
     * reports; the nether holds 3, starts stormy, and has no time set.
     */
    private static final String WORLDS = "world: {seed: 42, time: 6000, chunks: 9, entities: {ZOMBIE: 3, SKELETON: 1, COW: 2,"
            + " SHEEP: 1, DROPPED_ITEM: 4, EXPERIENCE_ORB: 5, VILLAGER: 1, ARMOR_STAND: 1, ARROW: 2}}\n"
            + "world_nether: {seed: 43, chunks: 4, storm: true, entities: {ZOMBIE: 2, DROPPED_ITEM: 1}}\n";

    /** Operators Alice and Carol; Alice and Bob are online. */
    private static TestServer start() {
        // Carol is an operator but stays offline until a test joins her; Bob is online but not an
        // operator.
        TestServer s = TestServer.start("ops.txt", "Alice\nCarol\n", "server.properties", "motd=Old motd\nonline-mode=false\n",
                "worlds.yml", WORLDS);
        s.run("join Alice");
        s.run("join Bob");
        return s;
    }

    /**
     * Each expected line must equal a whole output line, and only lines printed since the last run
     * count.
     */
    private static void has(TestServer s, String... lines) {
        List<String> out = s.output();
        for (String line : lines) assertTrue(out.contains(line), () -> "No line \"" + line + "\" in:\n" + s.text());
    }

    /**
     * Checks by substring over the joined output, so a fragment such as "[Bob]" rules out any line
     * sent to Bob.
     */
    private static void hasNo(TestServer s, String text) {
        assertFalse(s.text().contains(text), () -> "\"" + text + "\" in:\n" + s.text());
    }

    private static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    private static World world(String name) {
        return Bukkit.getWorld(name);
    }

    /**
     * Empty slots hold null, so all nulls means nothing is left.
     */
    private static boolean emptyInventory(String name) {
        return Arrays.stream(player(name).getInventory().getStorageContents()).allMatch(Objects::isNull);
    }

    private static void give(String name) {
        // Items go into two separate slots, 0 and 20, so the emptiness check covers more than the
        // first slot.
        player(name).getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        player(name).getInventory().setItem(20, new ItemStack(Material.COBBLESTONE, 64));
    }

    private static long maxMb() {
        // Converts bytes to MB by dividing by 1,048,576; the tests expect the commands' max-heap
        // figure to equal this exactly.
        return Runtime.getRuntime().maxMemory() / 1048576;
    }

    // ---------------------------------------------------------------- fly, gamemode, invclear

    @Test
    void flyTogglesForSelfOrNamedPlayer() {
        try (TestServer s = start()) {
            s.run("as Alice tm fly");
            assertTrue(player("Alice").getAllowFlight());
            has(s, "[Alice] Flight enabled for Alice");
            hasNo(s, "[Alice] Flight enabled."); // no second notice to oneself
            s.run("as Alice tm fly");
            assertFalse(player("Alice").getAllowFlight());
            has(s, "[Alice] Flight disabled for Alice");

            s.run("tm fly Bob");
            assertTrue(player("Bob").getAllowFlight());
            // From the console, both the sender's line and the target's own notice appear.
            has(s, "Flight enabled for Bob", "[Bob] Flight enabled.");
            // Bob is put in the air first, so the next toggle can show that disabling flight also
            // ends flying.
            player("Bob").setFlying(true);
            s.run("as Alice tm fly Bob");
            assertFalse(player("Bob").getAllowFlight());
            assertFalse(player("Bob").isFlying());
            has(s, "[Alice] Flight disabled for Bob", "[Bob] Flight disabled.");

            s.run("tm fly");
            // The console has no self to act on, so it must name a player.
            has(s, "Console must specify a player.");
            s.run("tm fly Zed");
            has(s, "Player not found.");
        }
    }

    @Test
    void gamemodeAcceptsNumbersAndLetters() {
        try (TestServer s = start()) {
            s.run("as Alice tm gamemode c");
            assertEquals(GameMode.CREATIVE, player("Alice").getGameMode());
            has(s, "[Alice] Gamemode set to CREATIVE for Alice");
            // As with fly, a sender changing their own mode gets no separate notice.
            hasNo(s, "[Alice] Your gamemode");

            Map<String, GameMode> modes = Map.of("0", GameMode.SURVIVAL, "1", GameMode.CREATIVE, "2", GameMode.ADVENTURE,
                    "3", GameMode.SPECTATOR, "s", GameMode.SURVIVAL, "c", GameMode.CREATIVE, "a", GameMode.ADVENTURE, "sp", GameMode.SPECTATOR);
            // Each mode in this order differs from the one before it, so a command that did
            // nothing would fail the check.
            for (String mode : List.of("1", "0", "2", "3", "c", "s", "a", "sp")) {
                s.run("tm gamemode " + mode + " Bob");
                assertEquals(modes.get(mode), player("Bob").getGameMode(), mode);
                has(s, "Gamemode set to " + modes.get(mode) + " for Bob", "[Bob] Your gamemode is now " + modes.get(mode) + ".");
            }

            // 4 is out of range, so Bob's previous mode, spectator, must stay.
            s.run("tm gamemode 4 Bob");
            has(s, "Invalid gamemode. Use 0-3, s, c, a or sp.");
            assertEquals(GameMode.SPECTATOR, player("Bob").getGameMode());
            // With no arguments the command prints usage, and a mode without a name from the
            // console asks for a player.
            s.run("tm gamemode");
            has(s, "Usage: /gamemode <0-3|s|c|a|sp> [player]");
            s.run("tm gamemode 1");
            has(s, "Console must specify a player.");
            s.run("tm gamemode 1 Zed");
            has(s, "Player not found.");
        }
    }

    @Test
    void invclearEmptiesSelfNamedOrAll() {
        try (TestServer s = start()) {
            give("Alice");
            give("Bob");
            s.run("as Alice tm invclear");
            assertTrue(emptyInventory("Alice"));
            assertFalse(emptyInventory("Bob"));
            has(s, "[Alice] Cleared the inventory of Alice");

            s.run("tm invclear Bob");
            assertTrue(emptyInventory("Bob"));
            has(s, "Cleared the inventory of Bob", "[Bob] Your inventory has been cleared.");

            give("Alice");
            give("Bob");
            // all clears every online player (two here), and each target is told.
            s.run("as Alice tm invclear all");
            assertTrue(emptyInventory("Alice") && emptyInventory("Bob"));
            has(s, "[Alice] Cleared the inventories of 2 players", "[Bob] Your inventory has been cleared.");

            s.run("tm invclear");
            has(s, "Console must specify a player.");
            s.run("tm invclear Zed");
            // Unlike fly, this message names the missing player.
            has(s, "Player not found: Zed");
        }
    }

    // ---------------------------------------------------------------- information

    @Test
    void pingListsOnlinePlayersOrOne() {
        try (TestServer s = start()) {
            s.run("tm ping");
            // The header counts online players, and both players show 0ms.
            has(s, "Player Ping (2)", "• Alice - 0ms", "• Bob - 0ms");
            s.run("as Alice tm ping Bob");
            has(s, "[Alice] Bob ping: 0ms");
            s.run("tm ping Zed");
            has(s, "Player not found: Zed");
            // Once both players have left, the list is replaced by a notice.
            s.run("quit Alice");
            s.run("quit Bob");
            s.run("tm ping");
            has(s, "No players online.");
        }
    }

    @Test
    void serverinfoAndWorldinfoReportTheServer() {
        try (TestServer s = start()) {
            s.run("as Alice tm serverinfo");
            // Plugins: 1 because only ServerDoctor is loaded; Worlds: 2 comes from worlds.yml and
            // online mode false from server.properties.
            has(s, "[Alice] Version: 1.20.4 (Paper)", "[Alice] Players: 2 online", "[Alice] Plugins: 1", "[Alice] Worlds: 2",
                    "[Alice] Online mode: false");
            // Used memory varies, so only the format and the max figure from maxMb are fixed, with
            // the percentage to one decimal.
            assertTrue(s.output().stream().anyMatch(l -> l.matches("\\[Alice] Memory: \\d+MB / " + maxMb() + "MB \\(\\d+\\.\\d%\\)")), s.text());

            s.run("tm worldinfo");
            // Time 6000 shows as Day, EASY is the starting difficulty, and the 22 entities include
            // the two players.
            has(s, "══════ world ══════", "Seed: 42", "Time: 6000 (Day)", "Weather: Clear", "Difficulty: EASY",
                    "Loaded chunks: 9", "Entities: 22", "Players here: 2");
            s.run("as Alice tm worldinfo world_nether");
            // The nether has no time in worlds.yml and reads 0, shown as Night; its storm flag
            // shows as Rain, and its 3 entities are two zombies and one item.
            has(s, "[Alice] ══════ world_nether ══════", "[Alice] Seed: 43", "[Alice] Time: 0 (Night)", "[Alice] Weather: Rain",
                    "[Alice] Loaded chunks: 4", "[Alice] Entities: 3", "[Alice] Players here: 0");
            // An unknown world name is echoed back in the error.
            s.run("tm worldinfo nope");
            has(s, "World not found: nope");
        }
    }

    @Test
    void gcAndMeminfoReportTheHeap() {
        try (TestServer s = start()) {
            s.run("tm gc");
            has(s, "Running GC...");
            // The result lines print after Running GC..., so the test waits for the Duration line
            // before checking the rest.
            s.await("Duration: ");
            has(s, "══════ GC Result ══════");
            assertTrue(s.output().stream().anyMatch(l -> l.matches("Before: \\d+MB / " + maxMb() + "MB")), s.text());
            assertTrue(s.output().stream().anyMatch(l -> l.matches("After: \\d+MB / " + maxMb() + "MB")), s.text());
            assertTrue(s.output().stream().anyMatch(l -> l.matches("Freed: \\d+MB")), s.text());

            s.run("as Alice tm meminfo");
            has(s, "[Alice] ══════ Memory Info ══════", "[Alice] Max (-Xmx): " + maxMb() + " MB");
            // Meminfo must print one indented, bulleted line for each garbage collector the JVM
            // reports.
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                assertTrue(s.text().contains("[Alice]   • " + gc.getName() + ": "), gc.getName());
            }
        }
    }

    @Test
    void playerinfoDescribesAPlayer() {
        try (TestServer s = start()) {
            // A half-heart and a low food level show that values print as they are: 7.5/20.0 and
            // 9/20.
            player("Bob").setHealth(7.5);
            player("Bob").setFoodLevel(9);
            player("Bob").setGameMode(GameMode.ADVENTURE);
            s.run("as Alice tm playerinfo Bob");
            has(s, "[Alice] ══════ Bob ══════", "[Alice] UUID: " + player("Bob").getUniqueId(), "[Alice] OP: no",
                    "[Alice] Gamemode: ADVENTURE", "[Alice] Health: 7.5/20.0", "[Alice] Food: 9/20",
                    "[Alice] Location: world 0,64,0", "[Alice] Address: 127.0.0.1");
            // Without a name, a player gets their own info, and Alice shows as an operator.
            s.run("as Alice tm playerinfo");
            has(s, "[Alice] ══════ Alice ══════", "[Alice] OP: yes");
            // The console must name a player.
            s.run("tm playerinfo");
            has(s, "Usage: /pinfo <player>");
            s.run("tm playerinfo Zed");
            has(s, "Player not found.");
        }
    }

    @Test
    void diskusageSumsTheServerFolders() throws Exception {
        try (TestServer s = start()) {
            Files.createDirectories(TestServer.FOLDER.resolve("world/region"));
            // 3,000 bytes show as 2.9 KB (3000 / 1024 = 2.93, cut to one decimal), and 2,048 bytes
            // show as exactly 2.0 KB.
            Files.write(TestServer.FOLDER.resolve("world/region/r.0.0.mca"), new byte[3000]);
            Files.write(TestServer.FOLDER.resolve("world_nether/level.dat"), new byte[2048]);
            // With every worker of the plug-in's pool held, the walk waits and the command returns
            // without it: it does not run on the main thread.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ServerDoctorPlugin.getInstance().getAsyncExecutor();
            CountDownLatch hold = new CountDownLatch(1);
            // One blocking task for each core worker keeps the pool busy until the latch opens.
            for (int i = 0; i < pool.getCorePoolSize(); i++) pool.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            s.run("as Alice tm diskusage");
            // No part of the report may have printed yet.
            hasNo(s, "Server root");
            // Opening the latch frees the workers, so the walk can run and print.
            hold.countDown();
            // Waits for the nether line, then checks the other lines.
            s.await("[Alice] world_nether: ");
            has(s, "[Alice] ══════ Disk Usage ══════", "[Alice] World (overworld): 2.9 KB", "[Alice] world_nether: 2.0 KB");
            assertTrue(s.text().contains("[Alice] Server root: "), s.text());
            assertTrue(s.text().contains("[Alice] Plugins: "), s.text());
        }
    }

    // ---------------------------------------------------------------- world changes

    @Test
    void purgeRemovesEachTypeButNeverPlayers() {
        try (TestServer s = start()) {
            s.run("tm purge all");
            // 19 = 6 hostile (3 zombies and a skeleton in the overworld, 2 zombies in the nether)
            // + 5 items + 3 animals + 5 XP orbs, over both worlds.
            assertTrue(s.output().stream().anyMatch(l -> l.startsWith("Purged 19 entities (mobs+items+animals+xp) in ")), s.text());
            Set<String> left = world("world").getEntities().stream().map(e -> e.getType().name()).collect(Collectors.toSet());
            // Villager, armour stand, arrows and players all survive a full purge.
            assertEquals(Set.of("VILLAGER", "ARMOR_STAND", "ARROW", "PLAYER"), left);
            // 6 = 1 villager + 1 armour stand + 2 arrows + 2 players.
            assertEquals(6, world("world").getEntities().size());
            assertEquals(2, Bukkit.getOnlinePlayers().size());
        }
        try (TestServer s = start()) {
            // Purging type by type on a fresh server gives the counts that add up to 19 in the all
            // case.
            String[][] steps = {{"mobs", "6 hostile mobs"}, {"items", "5 dropped items"}, {"animals", "3 animals"}, {"xps", "5 XP orbs"}};
            for (String[] step : steps) {
                s.run("as Alice tm purge " + step[0]);
                assertTrue(s.output().stream().anyMatch(l -> l.startsWith("[Alice] Purged " + step[1] + " in ")), s.text());
            }
            // A bad or missing type changes nothing and prints the valid list or the usage.
            s.run("tm purge foo");
            has(s, "Unknown type: foo. Use: mobs, items, animals, all, xps");
            s.run("tm purge");
            has(s, "Usage: /purge <mobs|items|animals|all|xps>");
            // Left: the villager, the armour stand, 2 arrows and the 2 players.
            assertEquals(6, world("world").getEntities().size());
            // Every nether entity was a zombie or an item, so none remain.
            assertEquals(0, world("world_nether").getEntities().size());
        }
    }

    @Test
    void timeAndWeatherChangeTheWorlds() {
        try (TestServer s = start()) {
            s.run("tm night");
            // "2 world(s)" counts both loaded worlds.
            has(s, "Set time to night in 2 world(s)");
            // Night sets the time to 13000 in every world.
            for (World w : Bukkit.getWorlds()) assertEquals(13000, w.getTime(), w.getName());
            assertTrue(world("world_nether").hasStorm()); // night leaves the weather alone

            s.run("as Alice tm day");
            has(s, "[Alice] Set time to day in 2 world(s)");
            for (World w : Bukkit.getWorlds()) {
                // Day sets the time to 1000 and, unlike night, also clears the rain.
                assertEquals(1000, w.getTime(), w.getName());
                assertFalse(w.hasStorm(), w.getName());
            }

            s.run("tm rain");
            has(s, "Set weather to rain in 2 world(s)");
            // Plain rain sets a storm without thunder.
            for (World w : Bukkit.getWorlds()) assertTrue(w.hasStorm() && !w.isThundering(), w.getName());
            s.run("as Alice tm sun");
            has(s, "[Alice] Cleared weather in 2 world(s)");
            // Sun clears both storm and thunder.
            for (World w : Bukkit.getWorlds()) assertFalse(w.hasStorm() || w.isThundering(), w.getName());

            // "storm" is not "all", so only the first world gets it.
            s.run("tm rain storm");
            has(s, "Set weather to rain in 1 world(s)");
            // The storm argument adds thunder as well as rain.
            assertTrue(world("world").hasStorm() && world("world").isThundering());
            assertFalse(world("world_nether").hasStorm());
        }
    }

    @Test
    void saveallWritesTheWorldsState() throws Exception {
        try (TestServer s = start()) {
            // Night and a mob purge change the worlds first, so the saved file must differ from
            // what was written at start.
            s.run("tm night");
            s.run("tm purge mobs");
            s.run("as Alice tm saveall");
            has(s, "[Alice] Saving all worlds and players...");
            s.await("[Alice] Saved all in ");
            // worlds.yml is read back as a map from world name to that world's fields.
            Map<String, Map<String, Object>> saved = new Yaml().load(Files.readString(TestServer.FOLDER.resolve("worlds.yml")));
            assertEquals(13000, saved.get("world").get("time"));
            // The zombies and the skeleton are gone, and every other entity count is as first
            // written.
            assertEquals(Map.of("COW", 2, "SHEEP", 1, "DROPPED_ITEM", 4, "EXPERIENCE_ORB", 5, "VILLAGER", 1, "ARMOR_STAND", 1, "ARROW", 2),
                    saved.get("world").get("entities"));
            // The nether keeps only its dropped item.
            assertEquals(Map.of("DROPPED_ITEM", 1), saved.get("world_nether").get("entities"));
        }
    }

    @Test
    void difficultyShowsAndSetsEveryWorld() {
        try (TestServer s = start()) {
            s.run("tm difficulty");
            // Without an argument, the current difficulty and the usage are shown.
            has(s, "Current difficulty: EASY. Usage: /difficulty <peaceful|easy|normal|hard>");
            // Mixed-case Hard is accepted and applied to both worlds.
            s.run("as Alice tm difficulty Hard");
            has(s, "[Alice] Set difficulty to HARD in 2 world(s)");
            for (World w : Bukkit.getWorlds()) assertEquals(Difficulty.HARD, w.getDifficulty(), w.getName());
            // An unknown level leaves HARD in place.
            s.run("tm difficulty extreme");
            has(s, "Invalid difficulty. Use: peaceful, easy, normal, hard");
            assertEquals(Difficulty.HARD, world("world").getDifficulty());
        }
    }

    // ---------------------------------------------------------------- messages and server settings

    @Test
    void broadcastReachesConsoleAndEveryPlayer() {
        try (TestServer s = start()) {
            s.run("as Alice tm broadcast Restart in 5 minutes");
            // One copy goes to the console and one to each online player.
            has(s, "[Broadcast] Restart in 5 minutes", "[Alice] [Broadcast] Restart in 5 minutes", "[Bob] [Broadcast] Restart in 5 minutes");
            s.run("tm broadcast");
            has(s, "Usage: /broadcast <message>");
        }
    }

    @Test
    void whitelistSwitchesAndKeepsNames() {
        try (TestServer s = start()) {
            s.run("tm whitelist status");
            // The whitelist starts disabled and empty.
            has(s, "Whitelist is disabled", "Whitelisted players: 0");
            s.run("tm whitelist list");
            has(s, "Whitelist is empty.");

            s.run("as Alice tm whitelist on");
            has(s, "[Alice] Whitelist enabled.");
            assertTrue(Bukkit.hasWhitelist());
            // Carol is added from the console and Dave by Alice, although Dave has never joined.
            s.run("tm whitelist add Carol");
            s.run("as Alice tm whitelist add Dave");
            has(s, "[Alice] Added Dave to whitelist.");
            s.run("tm whitelist list");
            // Names are numbered from 1, with Carol before Dave.
            has(s, "Whitelisted Players (2)", "1. Carol", "2. Dave");
            s.run("tm whitelist remove Carol");
            has(s, "Removed Carol from whitelist.");
            // After Carol is removed, only Dave is whitelisted.
            assertEquals(Set.of("Dave"), Bukkit.getWhitelistedPlayers().stream().map(OfflinePlayer::getName).collect(Collectors.toSet()));
            s.run("tm whitelist status");
            has(s, "Whitelist is enabled", "Whitelisted players: 1");

            s.run("tm whitelist off");
            has(s, "Whitelist disabled.");
            assertFalse(Bukkit.hasWhitelist());
            // add without a name prints usage, and an unknown subcommand lists the valid ones.
            s.run("tm whitelist add");
            has(s, "Usage: /wl add <player>");
            s.run("tm whitelist maybe");
            has(s, "Unknown subcommand. Use: on, off, add, remove, list, status");
        }
    }

    @Test
    void motdShowsAndRewritesServerProperties() throws Exception {
        try (TestServer s = start()) {
            s.run("tm motd");
            has(s, "Current MOTD: Old motd");
            // The non-ASCII text checks that the file is rewritten in UTF-8, the charset
            // readAllLines uses when reading it back.
            s.run("as Alice tm motd set Welcome to Café Ünïcode");
            has(s, "[Alice] MOTD updated. Restart the server for it to take effect.", "[Alice] New MOTD: Welcome to Café Ünïcode");
            // Only the motd line changes, and the online-mode line stays in place after it.
            assertEquals(List.of("motd=Welcome to Café Ünïcode", "online-mode=false"),
                    Files.readAllLines(TestServer.FOLDER.resolve("server.properties")));
            s.run("tm motd");
            has(s, "Current MOTD: Welcome to Café Ünïcode");
            // set with no text prints usage.
            s.run("tm motd set");
            has(s, "Usage: /motd [set <text>]");
        }
        // Starting with no files leaves no server.properties at all.
        try (TestServer s = TestServer.start()) {
            s.run("tm motd");
            has(s, "server.properties not found.");
        }
    }

    @Test
    void kickallKeepsOperators() {
        try (TestServer s = start()) {
            s.run("join Carol");
            s.run("join Dave");
            // Carol is an operator and stays online, while Bob and Dave are kicked with the given
            // reason, 2 in all.
            s.run("as Alice tm kickall Maintenance now");
            has(s, "[Alice] Kicked 2 player(s).");
            assertTrue(s.text().contains("Bob was kicked: Maintenance now"), s.text());
            assertTrue(s.text().contains("Dave was kicked: Maintenance now"), s.text());
            assertEquals(Set.of("Alice", "Carol"), Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toSet()));
        }
    }

    // ---------------------------------------------------------------- player state

    @Test
    void godTogglesInvulnerability() {
        try (TestServer s = start()) {
            // As with fly, a sender acting on themselves gets only the for-self line.
            s.run("as Alice tm god");
            assertTrue(player("Alice").isInvulnerable());
            has(s, "[Alice] God mode enabled for Alice");
            hasNo(s, "[Alice] God mode enabled.");
            s.run("as Alice tm god");
            assertFalse(player("Alice").isInvulnerable());

            // From the console, the target also gets a notice.
            s.run("tm god Bob");
            assertTrue(player("Bob").isInvulnerable());
            has(s, "God mode enabled for Bob", "[Bob] God mode enabled.");
            s.run("tm god");
            has(s, "Console must specify a player.");
            s.run("tm god Zed");
            has(s, "Player not found.");
        }
    }

    @Test
    void vanishHidesAndTellsOtherAdmins() {
        try (TestServer s = start()) {
            // Carol joins so that an online operator other than Alice is there to be told.
            s.run("join Carol");
            s.run("as Alice tm vanish");
            assertTrue(player("Alice").isInvisible());
            // Only operators are told about the vanish, so Bob hears nothing.
            has(s, "[Alice] Vanish enabled for Alice", "[Carol] Alice vanished.");
            hasNo(s, "[Bob]");
            s.run("as Alice tm vanish");
            assertFalse(player("Alice").isInvisible());
            has(s, "[Carol] Alice became visible.");

            // When the console vanishes Bob, Carol gets no notice.
            s.run("tm vanish Bob");
            assertTrue(player("Bob").isInvisible());
            has(s, "Vanish enabled for Bob", "[Bob] Vanish enabled.");
            hasNo(s, "[Carol]");
            s.run("tm vanish");
            has(s, "Console must specify a player.");
        }
    }

    @Test
    void speedSetsFlyOrWalkSpeedOnTheOneToTenScale() {
        try (TestServer s = start()) {
            // With no mode given, the speed applies to flight, and the value prints as a decimal.
            s.run("as Alice tm speed 5");
            has(s, "[Alice] fly speed for Alice set to 5.0");
            s.run("as Alice tm speed 2 walk");
            has(s, "[Alice] walk speed for Alice set to 2.0");
            // The player name may come before the mode.
            s.run("tm speed 3 Bob walk");
            has(s, "walk speed for Bob set to 3.0", "[Bob] walk speed set to 3.0");
            // 25 is clamped to the top of the 1 to 10 scale.
            s.run("tm speed 25 Bob");
            has(s, "fly speed for Bob set to 10.0", "[Bob] fly speed set to 10.0");
            // A non-numeric speed is rejected.
            s.run("tm speed fast Bob");
            has(s, "Invalid speed. Use 1-10.");
            s.run("tm speed 4");
            has(s, "Console must specify a player.");
            s.run("tm speed 4 Zed");
            has(s, "Player not found.");
        }
    }

    @Test
    void tphereBringsAPlayerToTheSender() {
        try (TestServer s = start()) {
            // Alice is moved to the nether at 100.5, 70, -20.5, so Bob lands there, and his block
            // coordinates floor to 100, 70, -21.
            player("Alice").teleport(new Location(world("world_nether"), 100.5, 70, -20.5));
            s.run("as Alice tm tphere Bob");
            has(s, "[Alice] Teleported Bob to you.", "[Bob] You have been teleported to Alice.");
            Location at = player("Bob").getLocation();
            assertEquals("world_nether 100,70,-21", at.getWorld().getName() + " " + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ());

            s.run("tm tphere Bob");
            // The console has no location to bring anyone to.
            has(s, "Console cannot be teleported to. Use /tp <player> <target>.");
            s.run("as Alice tm tphere");
            has(s, "[Alice] Usage: /tphere <player>");
            s.run("as Alice tm tphere Alice");
            has(s, "[Alice] You cannot teleport to yourself.");
            s.run("as Alice tm tphere Zed");
            has(s, "[Alice] Player not found.");
        }
    }

    @Test
    void opmanagerListsAddsAndRemovesOperators() {
        try (TestServer s = start()) {
            s.run("tm opmanager list");
            // Operators are listed with their online state: Alice online, Carol offline.
            has(s, "OP Players (2)", "1. Alice online", "2. Carol offline");

            // Adding Bob makes him an operator at once.
            s.run("as Alice tm opmanager add Bob");
            has(s, "[Alice] OP'd Bob.", "[Bob] You are now an operator.");
            assertTrue(player("Bob").isOp());
            s.run("as Bob tm ping Alice"); // Bob now holds the tools
            has(s, "[Bob] Alice ping: 0ms");
            // A name that has never joined can still be made an operator, so the list grows to 4
            // with Dave last.
            s.run("tm opmanager add Dave");
            assertTrue(Bukkit.getOfflinePlayer("Dave").isOp());
            s.run("tm opmanager list");
            has(s, "OP Players (4)", "4. Dave offline");

            // Removing Bob leaves the other three operators.
            s.run("tm opmanager remove Bob");
            has(s, "De-OP'd Bob.", "[Bob] You are no longer an operator.");
            assertFalse(player("Bob").isOp());
            assertEquals(Set.of("Alice", "Carol", "Dave"), Bukkit.getOperators().stream().map(OfflinePlayer::getName).collect(Collectors.toSet()));
            // An unknown subcommand lists the valid ones.
            s.run("tm opmanager grant Bob");
            has(s, "Unknown. Use: list, add, remove");
        }
    }

    // ---------------------------------------------------------------- heal and feed

    @Test
    void healRestoresHealthAndFoodWhileFeedOnlyFood() {
        try (TestServer s = start()) {
            for (String name : List.of("Alice", "Bob")) {
                player(name).setHealth(4);
                player(name).setFoodLevel(3);
            }
            // feed sets food to 20 and leaves health at 4.
            s.run("tm feed Bob");
            has(s, "Fed Bob", "[Bob] You have been fed.");
            assertEquals(20, player("Bob").getFoodLevel());
            assertEquals(4, player("Bob").getHealth());

            // heal on Bob leaves Alice at 4, so it touches only the named target.
            s.run("as Alice tm heal Bob");
            has(s, "[Alice] Healed Bob", "[Bob] You have been healed.");
            assertEquals(20, player("Bob").getHealth());
            assertEquals(4, player("Alice").getHealth());

            // From the console with no name, heal reaches every online player (2 here) and also
            // restores food.
            s.run("tm heal");
            has(s, "Healed 2 players", "[Alice] You have been healed.", "[Bob] You have been healed.");
            assertEquals(20, player("Alice").getHealth());
            assertEquals(20, player("Alice").getFoodLevel());
            s.run("tm heal Zed");
            has(s, "Player not found: Zed");
        }
    }
}
