/*
 * Builds and opens the plugin's chest GUIs: a dashboard of feature buttons and a yes/no
 * confirmation screen. Each screen gets its own holder object, which is created before the
 * inventory and linked to it afterwards. The dashboard holder maps slots to action ids, while the
 * confirmation holder keeps the callback. The latest screen opened for each player is recorded as
 * a GuiSession keyed by UUID, replacing any earlier one, and the session methods let other code
 * look it up, register it or remove it.
 */
package com.brivilix.serverdoctor.gui;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public class GuiManager {

    public static final String DASHBOARD_ID = "dashboard";
    public static final int CONFIRM_SLOT = 11;
    public static final int CANCEL_SLOT = 15;

    private final ServerDoctorPlugin plugin;
    /**
     * Holds at most one session per player, and opening either screen overwrites the previous
     * entry.
     */
    private final Map<UUID, GuiSession> sessions = new HashMap<>();

    public GuiManager(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    public void openDashboard(Player player) {
        ConfigurationManager.GuiModuleConfig cfg = plugin.getConfigurationManager().getModulesConfig().gui;
        if (!cfg.isEnabled()) {
            plugin.getMessageManager().send(player, "general.module-disabled");
            return;
        }

        // Clamped to 9..54 and then rounded up to a whole row, e.g. 20 becomes (28 / 9) * 9 = 27,
        // 60 becomes 54 and 0 becomes 9.
        int size = Math.max(9, Math.min(54, cfg.getDashboardSize()));
        // Ensure size is multiple of 9
        size = ((size + 8) / 9) * 9;

        Component title = plugin.getMessageManager().renderRaw(plugin.getMessageManager().raw("gui.title"));
        DashboardHolder holder = new DashboardHolder();
        Inventory inv = Bukkit.createInventory(holder, size, title);
        // The holder must exist before createInventory, so the inventory is attached to it only
        // afterwards.
        holder.setInventory(inv);

        populateDashboard(inv);
        GuiSession session = new GuiSession(DASHBOARD_ID, holder);
        sessions.put(player.getUniqueId(), session);
        player.openInventory(inv);
    }

    private void populateDashboard(Inventory inv) {
        int size = inv.getSize();
        // Row start slots, with buttons in the odd columns of rows two to four. setItem skips
        // slots past the inventory end, so a 27-slot dashboard loses the row-four buttons at 30
        // and 32, and a 9-slot one keeps only the close button.
        int row2 = 9;
        int row3 = 18;
        int row4 = 27;

        // Main features
        setItem(inv, row2 + 1, Material.GRASS_BLOCK, "gui.audit-name", "gui.audit-lore", "audit");
        setItem(inv, row2 + 3, Material.BOOK, "gui.doctor-name", "gui.doctor-lore", "doctor");
        setItem(inv, row2 + 5, Material.PAPER, "gui.config-name", "gui.config-lore", "config");
        setItem(inv, row2 + 7, Material.CLOCK, "gui.lag-name", "gui.lag-lore", "lag");

        setItem(inv, row3 + 1, Material.TNT, "gui.crash-name", "gui.crash-lore", "crash");
        setItem(inv, row3 + 3, Material.SHIELD, "gui.security-name", "gui.security-lore", "security");
        setItem(inv, row3 + 5, Material.COMPARATOR, "gui.benchmark-name", "gui.benchmark-lore", "benchmark");
        setItem(inv, row3 + 7, Material.WRITTEN_BOOK, "gui.reports-name", "gui.reports-lore", "reports");

        setItem(inv, row4 + 3, Material.CHEST, "gui.upload-name", "gui.upload-lore", "upload");
        setItem(inv, row4 + 5, Material.REPEATER, "gui.settings-name", "gui.settings-lore", "settings");

        // Close button at bottom
        setItem(inv, size - 1, Material.BARRIER, "gui.close-name", "gui.close-lore", "close");

        // Fill empty slots with glass panes
        ItemStack filler = createFiller();
        // Filling runs last and only touches null slots, so it never overwrites the buttons placed
        // above.
        for (int i = 0; i < size; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }
    }

    private void setItem(Inventory inv, int slot, Material material, String nameKey, String loreKey, String actionId) {
        // The guard keeps slot numbers valid for smaller dashboards, and a skipped slot also gets
        // no action entry.
        if (slot >= inv.getSize()) return;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(plugin.getMessageManager().renderRaw(plugin.getMessageManager().raw(nameKey)));
            String loreRaw = plugin.getMessageManager().raw(loreKey);
            List<Component> lore = new ArrayList<>();
            // Lore text is split on newlines into one component per line, with blank lines
            // dropped.
            for (String line : loreRaw.split("\n")) {
                if (!line.isEmpty()) {
                    lore.add(plugin.getMessageManager().renderRaw(line));
                }
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);

        // Map slot to action in holder
        if (inv.getHolder() instanceof DashboardHolder dh) {
            // Records the action only for dashboard inventories, so a click on this slot can be
            // mapped back to its feature id; slots without an entry, such as filler, map to null.
            dh.setAction(slot, actionId);
        }
    }

    private ItemStack createFiller() {
        ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A single-space name keeps filler panes effectively unlabeled when hovered.
            meta.displayName(Component.text(" "));
            item.setItemMeta(meta);
        }
        return item;
    }

    public GuiSession getSession(Player player) {
        return sessions.get(player.getUniqueId());
    }

    public GuiSession getSession(UUID playerId) {
        return sessions.get(playerId);
    }

    public void closeSession(Player player) {
        sessions.remove(player.getUniqueId());
    }

    public void closeSession(UUID playerId) {
        sessions.remove(playerId);
    }

    public void registerSession(UUID playerId, GuiSession session) {
        sessions.put(playerId, session);
    }

    public ServerDoctorPlugin getPlugin() {
        return plugin;
    }

    public void openConfirmation(Player player, String title, Consumer<Boolean> callback) {
        // The title argument is itself a MiniMessage template, not a messages.yml key.
        Component titleComp = plugin.getMessageManager().renderRaw(title);
        ConfirmHolder holder = new ConfirmHolder(callback);
        Inventory inv = Bukkit.createInventory(holder, 27, titleComp);
        holder.setInventory(inv);

        ItemStack confirm = new ItemStack(Material.LIME_CONCRETE);
        ItemMeta cm = confirm.getItemMeta();
        if (cm != null) {
            cm.displayName(plugin.getMessageManager().renderRaw(plugin.getMessageManager().raw("gui.confirm-name")));
            cm.lore(List.of(plugin.getMessageManager().renderRaw(plugin.getMessageManager().raw("gui.confirm-lore"))));
            confirm.setItemMeta(cm);
        }

        ItemStack cancel = new ItemStack(Material.RED_CONCRETE);
        ItemMeta ccm = cancel.getItemMeta();
        if (ccm != null) {
            ccm.displayName(plugin.getMessageManager().renderRaw(plugin.getMessageManager().raw("gui.cancel-name")));
            ccm.lore(List.of(plugin.getMessageManager().renderRaw(plugin.getMessageManager().raw("gui.cancel-lore"))));
            cancel.setItemMeta(ccm);
        }

        // Both buttons sit in the middle row of the 27-slot grid (slots 9 to 17), at its third and
        // seventh columns.
        inv.setItem(CONFIRM_SLOT, confirm);
        inv.setItem(CANCEL_SLOT, cancel);
        ItemStack filler = createFiller();
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        // Stored under the type "confirm", replacing any dashboard session the player may have
        // had.
        GuiSession session = new GuiSession("confirm", holder);
        sessions.put(player.getUniqueId(), session);
        player.openInventory(inv);
    }

    /**
     * Holds the confirmation inventory and the Boolean callback passed to openConfirmation, so
     * code handling clicks can reach the callback through the inventory's holder.
     */
    public static class ConfirmHolder implements InventoryHolder {
        private Inventory inventory;
        private final Consumer<Boolean> callback;

        public ConfirmHolder(Consumer<Boolean> callback) {
            this.callback = callback;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inv) {
            this.inventory = inv;
        }

        public Consumer<Boolean> getCallback() {
            return callback;
        }
    }

    /**
     * Holder for dashboard inventories, mapping slot numbers to the action ids set by setItem;
     * getAction returns null for unmapped slots.
     */
    public static class DashboardHolder implements InventoryHolder {
        private Inventory inventory;
        private final Map<Integer, String> actions = new HashMap<>();

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inv) {
            this.inventory = inv;
        }

        public void setAction(int slot, String action) {
            actions.put(slot, action);
        }

        public String getAction(int slot) {
            return actions.get(slot);
        }
    }
}
