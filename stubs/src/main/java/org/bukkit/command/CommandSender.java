// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String name);
}
