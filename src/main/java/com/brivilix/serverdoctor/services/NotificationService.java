package com.brivilix.serverdoctor.services;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.models.Severity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tells online admins (toolmetry.admin) and the console about problems found without anyone
 * asking, such as a low score from a scheduled audit.
 */
public class NotificationService {

    private final ServerDoctorPlugin plugin;
    /** When each text was last sent, so a repeated text waits out the cooldown. */
    private final Map<String, Long> lastSent = new ConcurrentHashMap<>();

    public NotificationService(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends a MiniMessage text when the severity reaches notifications.min-severity and the same
     * text was not sent within notifications.cooldown seconds.
     */
    public void notify(Severity severity, String message) {
        ConfigurationManager.NotificationsConfig cfg = plugin.getConfigurationManager().getNotificationsConfig();
        if (!severity.atLeast(Severity.parse(cfg.getMinSeverity()))) return;
        long now = System.currentTimeMillis();
        Long last = lastSent.get(message);
        if (last != null && now - last < cfg.getCooldown() * 1000L) return;
        lastSent.put(message, now);

        String text = "<gray>[" + severity + "]</gray> " + message;
        if (cfg.isInGame()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("toolmetry.admin")) plugin.getMessageManager().sendPrefixedRaw(p, text);
            }
        }
        if (cfg.isConsole()) plugin.getMessageManager().sendPrefixedRaw(Bukkit.getConsoleSender(), text);
    }
}
