// Stand-in for the Bukkit/Spigot server API: a 16x16 column of a world.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }

    public Entity[] getEntities() {
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            Location at = entity.getLocation();
            if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) inside.add(entity);
        }
        return inside.toArray(new Entity[0]);
    }

    /**
     * Returns the live blocks themselves, while Bukkit returns separate block state snapshots.
     */
    public BlockState[] getTileEntities() {
        List<BlockState> tiles = new ArrayList<>();
        for (Block block : world.getBlocks()) {
            if (block.getX() >> 4 == x && block.getZ() >> 4 == z && block.getType().isTileEntity()) tiles.add(block);
        }
        return tiles.toArray(new BlockState[0]);
    }
}
