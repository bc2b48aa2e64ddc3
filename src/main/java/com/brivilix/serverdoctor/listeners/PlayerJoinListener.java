package com.brivilix.serverdoctor.listeners;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.config.ConfigurationManager;
import com.brivilix.serverdoctor.models.AuditResult;
import com.brivilix.serverdoctor.modules.audit.ServerAuditModule;
import com.brivilix.serverdoctor.modules.update.UpdateCheckerModule;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells an admin who joins about a low last audit score and about available updates.
 */
public class PlayerJoinListener implements Listener {

    private final ServerDoctorPlugin plugin;

    public PlayerJoinListener(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("toolmetry.admin")) return;
        ConfigurationManager.ModulesConfig mc = plugin.getConfigurationManager().getModulesConfig();

        ServerAuditModule audit = (ServerAuditModule) plugin.getModuleManager().getModule("ServerAudit");
        AuditResult last = audit != null ? audit.getLastResult() : null;
        if (mc.serverAudit.isNotifyOnJoin() && last != null && last.getOverallScore() < mc.serverAudit.getWarnThreshold()) {
            plugin.getMessageManager().sendPrefixedRaw(player, String.format(Locale.ROOT,
                    "<yellow>The last audit scored <white>%.0f/100</white>. Run </yellow><white>/tm audit show</white><yellow> for details.</yellow>",
                    last.getOverallScore()));
        }

        UpdateCheckerModule updates = (UpdateCheckerModule) plugin.getModuleManager().getModule("UpdateChecker");
        if (mc.updateChecker.isNotifyOnJoin() && updates != null && !updates.getLastUpdates().isEmpty()) {
            plugin.getMessageManager().sendPrefixedRaw(player, "<yellow>" + updates.getLastUpdates().size()
                    + " update(s) available. Run </yellow><white>/tm update</white><yellow> for details.</yellow>");
        }
    }
}
