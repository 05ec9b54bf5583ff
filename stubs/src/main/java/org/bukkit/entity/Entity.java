// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
}
