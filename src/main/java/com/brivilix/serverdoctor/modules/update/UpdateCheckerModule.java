package com.brivilix.serverdoctor.modules.update;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.UpdateInfo;
import com.brivilix.serverdoctor.modules.AbstractModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads the update feed at modules.update-checker.url and compares it with what is installed.
 * The feed is JSON: {"components": [{"name", "version", "category", "download", "notes"}]}, where
 * a name is a plug-in name or the server's name.
 */
public class UpdateCheckerModule extends AbstractModule {

    /** The components of the last successful check, kept for the join notice. */
    private final AtomicReference<List<UpdateInfo>> lastUpdates = new AtomicReference<>(List.of());

    public UpdateCheckerModule(ServerDoctorPlugin plugin) {
        super(plugin);
    }

    @Override public String name() { return "UpdateChecker"; }
    @Override public boolean isEnabled() { return plugin.getConfigurationManager().getModulesConfig().updateChecker.isEnabled(); }

    /** With a null sender the result is only logged. */
    public List<UpdateInfo> checkUpdates(@Nullable CommandSender sender) {
        List<UpdateInfo> infos;
        try {
            infos = readFeed(fetchFeed());
        } catch (Exception e) {
            plugin.getFileLogger().warn("Update check failed: " + e.getMessage());
            if (sender != null) plugin.getMessageManager().sendRaw(sender,
                    "<red>Could not check for updates: <message></red>", "message", String.valueOf(e.getMessage()));
            return List.of();
        }
        lastUpdates.set(infos);
        List<UpdateInfo> available = infos.stream().filter(UpdateInfo::isUpdateAvailable).toList();
        plugin.getFileLogger().info("Update check complete. " + available.size() + " update(s) available.");
        if (sender == null) return infos;

        if (available.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<green>Everything is up to date.</green>"));
            return infos;
        }
        sender.sendMessage(plugin.getMessageManager().renderRaw(
                "<gradient:#7b2ff7:#f107a3><bold>══════ Updates (" + available.size() + ") ══════</bold></gradient>"));
        for (UpdateInfo u : available) {
            plugin.getMessageManager().sendRaw(sender,
                    "<gray>•</gray> <white><name></white> <gray><current> →</gray> <green><latest></green> <yellow>[<category>]</yellow>",
                    "name", u.getName(), "current", u.getCurrentVersion(), "latest", u.getLatestVersion(), "category", u.getCategory());
            if (!u.getReleaseNotes().isEmpty()) plugin.getMessageManager().sendRaw(sender, "<dark_gray>  </dark_gray><gray><notes></gray>", "notes", u.getReleaseNotes());
            if (!u.getDownloadUrl().isEmpty()) plugin.getMessageManager().sendRaw(sender, "<dark_gray>  →</dark_gray> <aqua><url></aqua>", "url", u.getDownloadUrl());
        }
        return infos;
    }

    /** The installed components that the last check found a newer version for. */
    public List<UpdateInfo> getLastUpdates() {
        return lastUpdates.get().stream().filter(UpdateInfo::isUpdateAvailable).toList();
    }

    private String fetchFeed() throws IOException {
        String url = plugin.getConfig().getString("modules.update-checker.url", "");
        if (url.isBlank()) throw new IOException("modules.update-checker.url is not set");
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10_000);
        con.setReadTimeout(10_000);
        con.setRequestProperty("User-Agent", plugin.getConfigurationManager().getModulesConfig().updateChecker.getUserAgent());
        int code = con.getResponseCode();
        if (code != 200) throw new IOException("the feed answered HTTP " + code);
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** JSON is read with the YAML parser, which accepts it. Components not installed are skipped. */
    @SuppressWarnings("unchecked")
    private List<UpdateInfo> readFeed(String json) {
        Object root = new Yaml().load(json);
        if (!(root instanceof Map<?, ?> map) || !(map.get("components") instanceof List<?> components)) {
            throw new IllegalArgumentException("the feed has no components list");
        }
        List<UpdateInfo> infos = new ArrayList<>();
        for (Object o : components) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> c = (Map<String, Object>) o;
            String name = String.valueOf(c.get("name"));
            String current = installedVersion(name);
            if (current == null || c.get("version") == null) continue;
            infos.add(new UpdateInfo(name, current, String.valueOf(c.get("version")), category(c.get("category")),
                    String.valueOf(c.getOrDefault("download", "")), String.valueOf(c.getOrDefault("notes", ""))));
        }
        return infos;
    }

    /** The version of the plug-in or server with that name, or null when it is not installed. */
    private String installedVersion(String name) {
        if (name.equalsIgnoreCase(Bukkit.getServer().getName())) return Bukkit.getMinecraftVersion();
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        return p != null ? p.getDescription().getVersion() : null;
    }

    private UpdateInfo.Category category(Object value) {
        try {
            return UpdateInfo.Category.valueOf(String.valueOf(value).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UpdateInfo.Category.OPTIONAL;
        }
    }
}
