/*
 * Reads or rewrites the motd entry of server.properties in the server's working directory. With no
 * arguments it loads the file through java.util.Properties and shows the current value. With "set
 * <text>" it rewrites the file line by line so only the motd line changes. The sender is told the
 * new text applies only after a restart.
 */
package com.brivilix.serverdoctor.commands.tools;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.commands.AbstractCommand;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class MotdCommand extends AbstractCommand {

    public MotdCommand(final ServerDoctorPlugin plugin) {
        super(plugin, "toolmetry.tools");
    }

    @Override
    protected boolean execute(@NotNull final CommandSender sender, @NotNull final Command command,
                               @NotNull final String label, final String[] args) {
        // The path is relative, so it resolves against the process working directory; when the
        // file is missing, neither reading nor writing is attempted.
        final Path propsFile = Path.of("server.properties");
        if (!Files.exists(propsFile)) {
            sender.sendMessage(plugin.getMessageManager().renderRaw("<red>server.properties not found.</red>"));
            return true;
        }

        if (args.length == 0) {
            final String motd = readMotd(propsFile);
            sender.sendMessage(plugin.getMessageManager().renderRaw("<gray>Current MOTD:</gray> <white>" + motd + "</white>"));
            return true;
        }

        // "set" alone, or any other first word, falls through to the usage line below.
        if (args[0].equalsIgnoreCase("set") && args.length > 1) {
            // Everything after "set" is rejoined with single spaces, so "/motd set Welcome back"
            // gives "Welcome back".
            final String newMotd = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            try {
                writeMotd(propsFile, newMotd);
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<green>MOTD updated. Restart the server for it to take effect.</green>"));
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<gray>New MOTD:</gray> <white>" + newMotd + "</white>"));
            } catch (IOException e) {
                sender.sendMessage(plugin.getMessageManager().renderRaw(
                    "<red>Failed to update MOTD: " + e.getMessage() + "</red>"));
            }
            return true;
        }

        sender.sendMessage(plugin.getMessageManager().renderRaw(
            "<gray>Usage: /motd [set <text>]</gray>"));
        return true;
    }

    @Override
    protected List<String> tab(final CommandSender sender, final Command command,
                               final String label, final String[] args) {
        if (args.length == 1) return filter(args[0], "set");
        return List.of();
    }

    private String readMotd(final Path propsFile) {
        try {
            final Properties props = new Properties();
            // Read as UTF-8, the encoding writeMotd uses.
            try (final Reader reader = Files.newBufferedReader(propsFile, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
            // A missing motd key and a failed read both yield the same default text, so the sender
            // cannot tell them apart.
            return props.getProperty("motd", "A Minecraft Server");
        } catch (IOException e) {
            return "A Minecraft Server";
        }
    }

    private void writeMotd(final Path propsFile, final String newMotd) throws IOException {
        // Editing raw lines rather than storing through Properties keeps every other line,
        // including comments and key order, exactly as it was.
        final List<String> lines = Files.readAllLines(propsFile, StandardCharsets.UTF_8);
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i);
            // Only the first line beginning with "motd=" is replaced. The prefix match is
            // case-sensitive and allows no leading spaces and no spaces before '='.
            if (line.startsWith("motd=")) {
                lines.set(i, "motd=" + newMotd);
                found = true;
                break;
            }
        }
        // When no such line exists, the entry is appended at the end, so the key is present after
        // every successful write.
        if (!found) {
            lines.add("motd=" + newMotd);
        }
        Files.write(propsFile, lines, StandardCharsets.UTF_8);
    }
}
