package com.brivilix.serverdoctor.listeners;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.gui.GuiManager;
import com.brivilix.serverdoctor.gui.GuiSession;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Handles clicks in the dashboard and confirmation inventories. Every click there is cancelled,
 * so no item can be taken; the action runs on the next tick, after the click has been handled.
 */
public class GuiListener implements Listener {

    private final ServerDoctorPlugin plugin;

    public GuiListener(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof GuiManager.DashboardHolder) && !(holder instanceof GuiManager.ConfirmHolder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        if (holder instanceof GuiManager.ConfirmHolder confirm) {
            int slot = event.getRawSlot();
            if (slot != GuiManager.CONFIRM_SLOT && slot != GuiManager.CANCEL_SLOT) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.closeInventory();
                confirm.getCallback().accept(slot == GuiManager.CONFIRM_SLOT);
            });
            return;
        }
        String action = ((GuiManager.DashboardHolder) holder).getAction(event.getRawSlot());
        if (action == null) return;
        Bukkit.getScheduler().runTask(plugin, () -> runAction(player, action));
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        GuiSession session = plugin.getGuiManager().getSession(event.getPlayer().getUniqueId());
        // Opening the confirmation closes the dashboard after the new session is registered, so
        // only the session of the inventory being closed ends.
        if (session != null && session.getHolder() == event.getInventory().getHolder()) {
            plugin.getGuiManager().closeSession(event.getPlayer().getUniqueId());
        }
    }

    private void runAction(Player player, String action) {
        switch (action) {
            case "audit", "doctor", "config", "lag", "crash", "security", "benchmark" -> {
                player.closeInventory();
                player.performCommand("tm " + action);
            }
            case "reports" -> {
                player.closeInventory();
                player.performCommand("tm report");
            }
            case "upload" -> plugin.getGuiManager().openConfirmation(player,
                    "<dark_gray>Upload a new report?</dark_gray>", confirmed -> {
                        if (confirmed) upload(player);
                    });
            case "settings" -> plugin.getGuiManager().openConfirmation(player,
                    "<dark_gray>Reload the configuration?</dark_gray>", confirmed -> {
                        if (confirmed) plugin.reload(player);
                    });
            case "close" -> player.closeInventory();
            default -> { }
        }
    }

    /** Generates a report and uploads it, unless upload.enabled is off. */
    private void upload(Player player) {
        if (!plugin.getConfigurationManager().getUploadConfig().isEnabled()) {
            player.sendMessage(plugin.getMessageManager().renderRaw(
                    "<red>Report upload is disabled. Set </red><white>upload.enabled</white><red> in config.yml.</red>"));
            return;
        }
        plugin.getMessageManager().send(player, "reports.generating");
        plugin.getAsyncExecutor().execute(() -> {
            try {
                File report = plugin.getReportService().generateReport();
                // With auto-upload on, generating has uploaded it already.
                String where = plugin.getConfigurationManager().getUploadConfig().isAutoUpload()
                        ? report.getName() : plugin.getReportService().upload(report);
                player.sendMessage(plugin.getMessageManager().renderRaw("<green>Report uploaded: </green><white>" + where + "</white>"));
            } catch (Throwable t) {
                plugin.getMessageManager().send(player, "general.task-failed", "error", t.getMessage());
                plugin.getFileLogger().severe("Report upload failed: " + t.getMessage(), t);
            }
        });
    }
}
