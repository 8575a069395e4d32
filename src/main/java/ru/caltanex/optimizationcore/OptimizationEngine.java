/*
 * A task run every server tick that estimates TPS, walks the loaded chunks of one world at a time,
 * and acts on them in one of two modes. With idle mode on and nobody online it unloads chunks far
 * from spawn; when smoothed TPS falls to the critical value it profiles chunks and removes
 * entities. Between ticks it keeps a snapshot of chunk coordinates for the current world and an
 * index into it. When the snapshot runs out, the next tick moves to the next world, takes a new
 * snapshot and does nothing else.
 */
package ru.caltanex.optimizationcore;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.scheduler.BukkitRunnable;

public class OptimizationEngine extends BukkitRunnable {

    private final OptimizationCore plugin;
    private final ChunkProfiler profiler;
    
    /**
     * Starts at 20 so no cleanup triggers until slow ticks pull the average down.
     */
    private static volatile double smoothedTps = 20.0;
    private long lastTickNano = System.nanoTime();

    private String currentWorldName;
    /**
     * Coordinates are stored rather than Chunk objects, and each is rechecked with isChunkLoaded
     * before use.
     */
    private int[][] currentChunkCoords;
    private int chunkIndex = 0;
    /**
     * Incremented before use, so with several worlds the first scan starts at index 1; with one
     * world 1 % 1 keeps it at 0.
     */
    private int worldIteratorIndex = 0;

    public OptimizationEngine(OptimizationCore plugin, ChunkProfiler profiler) {
        this.plugin = plugin;
        this.profiler = profiler;
    }

    @Override
    public void run() {
        long now = System.nanoTime();
        long deltaNano = now - lastTickNano;
        lastTickNano = now;

        if (deltaNano > 0) {
            // Example: a 60 ms tick gives 1e9 / 60e6 = 16.67; ticks faster than 50 ms would exceed
            // 20 and are clamped.
            double currentTickTps = 1_000_000_000.0 / deltaNano;
            if (currentTickTps > 20.0) currentTickTps = 20.0;
            // Exponential average with weight 0.1: from 20, one 16.67 tick gives 18 + 1.667 =
            // 19.67, so only sustained slow ticks reach the threshold.
            smoothedTps = (smoothedTps * 0.9) + (currentTickTps * 0.1);
        }

        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) return;

        // Null at start and after the current world disappears.
        if (currentChunkCoords == null || chunkIndex >= currentChunkCoords.length) {
            worldIteratorIndex = (worldIteratorIndex + 1) % worlds.size();
            World nextWorld = worlds.get(worldIteratorIndex);
            
            currentWorldName = nextWorld.getName();
            // Chunks may unload after this snapshot, which is why both handlers check
            // isChunkLoaded per entry.
            Chunk[] loaded = nextWorld.getLoadedChunks();
            currentChunkCoords = new int[loaded.length][2];
            for (int i = 0; i < loaded.length; i++) {
                currentChunkCoords[i][0] = loaded[i].getX();
                currentChunkCoords[i][1] = loaded[i].getZ();
            }
            chunkIndex = 0;
            // The tick that takes a snapshot processes nothing.
            return;
        }

        // Looked up by name each tick because the world may have been unloaded since the snapshot.
        World world = Bukkit.getWorld(currentWorldName);
        if (world == null) {
            currentChunkCoords = null;
            return;
        }

        // Idle mode takes precedence; when neither branch runs, chunkIndex does not move, so the
        // same world stays current.
        if (plugin.isIdleModeEnabled() && Bukkit.getOnlinePlayers().isEmpty()) {
            handleIdleMode(world);
        } else if (smoothedTps <= plugin.getCriticalTps()) {
            // Не более 10 чанков за тик
            for (int processed = 0; chunkIndex < currentChunkCoords.length && processed < 10; processed++) {
                // Every path through the handler advances chunkIndex, so this loop covers at most
                // 10 chunks.
                handleEntityCleanupAndProfile(world);
            }
        }
    }

    private void handleIdleMode(World world) {
        int chunksPerTick = plugin.getIdleChunksPerTick();
        // Example: with spawn in chunk 0,0, chunk 9,0 is unloaded, while 8,-8 is kept.
        int spawnX = world.getSpawnLocation().getBlockX() >> 4;
        int spawnZ = world.getSpawnLocation().getBlockZ() >> 4;

        for (int processed = 0; chunkIndex < currentChunkCoords.length && processed < chunksPerTick; processed++) {
            int x = currentChunkCoords[chunkIndex][0];
            int z = currentChunkCoords[chunkIndex][1];

            if (world.isChunkLoaded(x, z)) {
                if (Math.abs(x - spawnX) > 8 || Math.abs(z - spawnZ) > 8) {
                    unloadChunkSafely(world, x, z);
                }
            }
            chunkIndex++;
        }
    }

    /**
     * Tries unloadChunkRequest, then unloadChunk with save set to false, then plain unloadChunk;
     * any exception is swallowed, leaving the chunk loaded without notice.
     */
    private void unloadChunkSafely(World world, int x, int z) {
        try {
            try {
                Method method = world.getClass().getMethod("unloadChunkRequest", int.class, int.class);
                method.invoke(world, x, z);
            } catch (NoSuchMethodException e) {
                try {
                    Method method = world.getClass().getMethod("unloadChunk", int.class, int.class, boolean.class);
                    method.invoke(world, x, z, false);
                } catch (NoSuchMethodException ex) {
                    Method method = world.getClass().getMethod("unloadChunk", int.class, int.class);
                    method.invoke(world, x, z);
                }
            }
        } catch (Exception ignored) {}
    }

    // Объединенный метод очистки и профилирования
    private void handleEntityCleanupAndProfile(World world) {
        if (chunkIndex >= currentChunkCoords.length) return;
        
        int x = currentChunkCoords[chunkIndex][0];
        int z = currentChunkCoords[chunkIndex][1];

        // Skips the chunk rather than calling getChunkAt, which would load it again.
        if (!world.isChunkLoaded(x, z)) {
            chunkIndex++;
            return;
        }

        Chunk chunk = world.getChunkAt(x, z);
        // Сущности чанка нужны и профайлеру, и очистке
        Entity[] entities = chunk.getEntities();

        // 1. Собираем метрики для профайлера (если он включен)
        if (plugin.isProfilerEnabled()) {
            int hoppers = 0;
            int spawners = 0;
            
            // Считаем тайлы в текущем потоке
            for (BlockState state : chunk.getTileEntities()) {
                // Substring matching counts any tile-entity material whose name contains HOPPER or
                // SPAWNER.
                String typeName = state.getType().name();
                if (typeName.contains("HOPPER")) {
                    hoppers++;
                } else if (typeName.contains("SPAWNER")) {
                    spawners++;
                }
            }
            
            // Отдаем данные для асинхронного расчета
            profiler.analyzeChunkAsync(world.getName(), x, z, entities.length, hoppers, spawners);
        }

        // 2. Очистка (Cleanup)
        if (entities.length == 0) {
            // Profiling has already run, so empty chunks are still scored.
            chunkIndex++;
            return;
        }

        int removed = 0;
        // The limit applies per chunk; with up to 10 chunks per tick the default 20 allows up to
        // 200 removals per tick.
        int limit = plugin.getCleanupLimitPerTick();

        for (Entity e : entities) {
            // Invalid entries are skipped before the limit check, so they don't use up the limit.
            if (e == null || !e.isValid()) continue;

            if (removed >= limit) break;

            String typeName = e.getType().name();

            // Any type name containing TNT is removed whatever the clear flags say.
            if (typeName.contains("TNT")) {
                e.remove();
                removed++;
            } else if (plugin.isClearItemsEnabled() && (typeName.contains("ITEM") && !typeName.contains("FRAME"))) {
                e.remove();
                removed++;
            } else if (plugin.isClearMobsEnabled() && e instanceof LivingEntity) {
                // Whitelist entries are already upper-case; players and armour stands are always
                // kept.
                if (!plugin.getMobWhitelist().contains(typeName) && !typeName.equals("PLAYER") && !typeName.equals("ARMOR_STAND")) {
                    e.remove();
                    removed++;
                }
            }
        }

        // Entities left after the limit is reached wait until this chunk comes up in a later
        // snapshot.
        chunkIndex++;
    }
}
