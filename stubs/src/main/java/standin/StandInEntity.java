// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

class StandInEntity implements Entity {
    final int id;
    final UUID uuid;
    volatile Location loc;

    StandInEntity(int id, UUID uuid, Location loc) { this.id = id; this.uuid = uuid; this.loc = loc; }
    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return loc; }
    @Override public World getWorld() { return loc.getWorld(); }
}
