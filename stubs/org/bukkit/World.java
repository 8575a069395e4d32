// Stand-in for the Bukkit/Spigot server API: a world of loaded chunks, set blocks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final Location spawn;
    private final Map<String, Chunk> chunks = new LinkedHashMap<>();
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        // The spawn is fixed at 0, 64, 0 here, whereas Bukkit uses the world's own spawn point.
        this.spawn = new Location(this, 0, 64, 0);
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public Location getSpawnLocation() { return spawn; }
    /** The live list: entities add and remove themselves. */
    public List<Entity> getEntities() { return entities; }
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }
    public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(x + ";" + z); }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(x + ";" + z, k -> new Chunk(this, x, z));
    }

    /**
     * Unloads at once and returns whether the chunk was loaded; Bukkit only queues the unload.
     */
    public boolean unloadChunkRequest(int x, int z) {
        return chunks.remove(x + ";" + z) != null;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + ";" + y + ";" + z, k -> new Block(this, x, y, z));
    }

    Collection<Block> getBlocks() { return blocks.values(); }

    /** The y of the highest non-air block set in the column, 0 where there is none. */
    public int getHighestBlockYAt(int x, int z) {
        int highest = 0;
        for (Block block : blocks.values()) {
            if (block.getX() == x && block.getZ() == z && block.getType() != Material.AIR) highest = Math.max(highest, block.getY());
        }
        return highest;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type.isAlive() ? new LivingEntity(type, location) : new Entity(type, location);
        entities.add(entity);
        return entity;
    }
}
