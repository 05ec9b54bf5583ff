// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();
    void sendBlockChange(Location loc, BlockData block);
    int getClientViewDistance();
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
}
