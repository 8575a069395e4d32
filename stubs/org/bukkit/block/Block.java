// Stand-in for the Bukkit/Spigot server API: one block of a world; it is its own state.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block implements BlockState {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
}
