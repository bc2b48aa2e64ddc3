// Stand-in for Paper's org.bukkit.plugin.Plugin (only the members Server Doctor and the stand-in server call).
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    File getDataFolder();
}
