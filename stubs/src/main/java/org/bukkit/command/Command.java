// Stand-in for Paper's org.bukkit.command.Command: a named command with its plugin.yml details.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;
    private final String permission;

    protected Command(String name, String description, String usage, List<String> aliases, String permission) {
        this.name = name;
        this.description = description;
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
    }

    /** Runs the command for the sender; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }
    /** The permission from plugin.yml, or null. */
    public String getPermission() { return permission; }
}
