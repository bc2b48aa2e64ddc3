// Stand-in for Paper's online player (implements org.bukkit.entity.Player): state kept in memory, messages and
// inventory views printed through the stand-in server's output as "[NAME] ...".
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;

final class StandInPlayer extends StandInEntity.Living implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInInventory.Player inventory = new StandInInventory.Player(this);
    /**
     * Every player reports this same loopback address with port 0, unlike Paper, which gives the
     * client's remote address.
     */
    private final InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
    private volatile GameMode gameMode;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5;
    private volatile boolean allowFlight, flying;
    private volatile float flySpeed = 0.1f, walkSpeed = 0.2f;
    /** The open (top) inventory, or null. */
    volatile Inventory openInventory;

    StandInPlayer(StandInServer server, String name, StandInWorld world) {
        super(EntityType.PLAYER, world, null, world.spawn());
        this.server = server;
        this.name = name;
        this.uuid = uuidOf(name);
        this.gameMode = server.getDefaultGameMode();
    }

    /** The UUID derived from a player name (as an offline-mode server does). */
    static UUID uuidOf(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public void sendMessage(@NotNull Component message) { server.printFor(name, StandInServer.plain(message)); }
    @Override public boolean hasPermission(String node) { return server.pluginManager.hasPermission(isOp(), node); }
    @Override public boolean isOp() { return server.isOp(name); }
    @Override public void setOp(boolean value) { server.setOp(name, value); }
    @Override public void setWhitelisted(boolean value) { server.setWhitelisted(name, value); }
    @Override public boolean isOnline() { return server.players.contains(this); }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    /** Players are not removed like mobs (PurgeCommand skips them); kick or quit them instead. */
    @Override public void remove() {}

    @Override public void kick(Component reason) {
        server.getLogger().info(name + " was kicked: " + StandInServer.plain(reason));
        server.removePlayer(this);
    }

    @Override public boolean performCommand(String command) { return server.dispatch(this, command); }

    @Override public PlayerInventory getInventory() { return inventory; }

    /**
     * No InventoryOpenEvent is fired and the returned view holds nothing, whereas Paper fires that
     * cancellable event and returns a view of the top and bottom inventories.
     */
    @Override public InventoryView openInventory(Inventory inv) {
        Inventory previous = openInventory;
        if (previous != null) server.getPluginManager().callEvent(new InventoryCloseEvent(this, previous));
        openInventory = inv;
        server.printFor(name, "opened \"" + title(inv) + "\" (" + inv.getSize() + " slots)");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) server.printFor(name, "  slot " + i + ": " + StandInServer.describe(item));
        }
        return new InventoryView() { };
    }

    @Override public void closeInventory() {
        Inventory inv = openInventory;
        if (inv == null) return;
        openInventory = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, inv));
        server.printFor(name, "closed \"" + title(inv) + "\"");
    }

    private static String title(Inventory inv) { return inv instanceof StandInInventory s ? StandInServer.plain(s.title) : "Inventory"; }

    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int level) { foodLevel = level; }
    @Override public void setSaturation(float value) { saturation = value; }
    /**
     * Ping, level and experience are fixed at 0 here, where Paper reports the player's real
     * latency and experience.
     */
    @Override public int getPing() { return 0; }
    @Override public int getLevel() { return 0; }
    @Override public float getExp() { return 0; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        allowFlight = flight;
    }

    @Override public boolean isFlying() { return flying; }

    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException(name + " may not fly: call setAllowFlight(true) first");
        flying = value;
    }

    /**
     * Any speed is accepted here, unlike Paper, which throws IllegalArgumentException for a value
     * outside -1 to 1.
     */
    @Override public void setFlySpeed(float value) { flySpeed = value; }
    @Override public void setWalkSpeed(float value) { walkSpeed = value; }
    @Override public InetSocketAddress getAddress() { return address; }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
