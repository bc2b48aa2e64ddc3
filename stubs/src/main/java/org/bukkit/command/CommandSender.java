// Stand-in for Paper's org.bukkit.command.CommandSender (an Adventure Audience; only the members Server Doctor calls).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;

public interface CommandSender extends Audience {
    /** Re-declared abstract: Audience's default does nothing, so every sender must print the message. */
    @Override
    void sendMessage(@NotNull Component message);

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
