// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    boolean isChunkLoaded(int x, int z);
    boolean refreshChunk(int x, int z);
    int getMinHeight();
    List<Entity> getEntities();
}
