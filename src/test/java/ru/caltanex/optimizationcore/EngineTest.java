/*
 * Tests the plugin's timed engine: cleanup while TPS is low, chunk profiler alerts, unloading idle
 * chunks, and cancelling tasks on disable. Each test drives the scheduler by hand with
 * ServerTest.ticks and lagUntil and first runs at least 61 ticks so the engine is started.
 * Settings are edited and reloaded before the entities, blocks or chunks under test are set up.
 */
package ru.caltanex.optimizationcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.junit.jupiter.api.Test;

/** The engine judges TPS from the real time between ticks: lagging ticks come 150 ms apart. */
class EngineTest extends ServerTest {

    /**
     * Spawns at y 64. The chunk is block x >> 4, z >> 4, so x 20 to 23 with z 5 all fall in chunk
     * 1, 0.
     */
    private Entity spawn(EntityType type, int x, int z) {
        return world.spawnEntity(new Location(world, x, 64, z), type);
    }

    /**
     * Counts those not yet removed; remove() flips isValid to false.
     */
    private static long valid(Entity... entities) {
        return Arrays.stream(entities).filter(Entity::isValid).count();
    }

    @Test
    void lowTpsCleanupRemovesTntItemsAndMobsUpToTheLimit() throws Exception {
        // With a limit of 3 removals per tick, the four zombies cannot all go in one tick.
        edit("config.yml", "limit-per-tick: 20", "limit-per-tick: 3");
        reload();
        Player admin = join("Admin", true, 0, 0);
        world.getChunkAt(1, 0);
        // 60 ticks start the engine; 20 more healthy ticks pass before anything is spawned.
        ticks(61 + 20, 0);
        Entity tnt = spawn(EntityType.TNT, 20, 5);
        Entity item = spawn(EntityType.ITEM, 20, 5);
        Entity[] kept = {admin, spawn(EntityType.ITEM_FRAME, 20, 5), spawn(EntityType.ARMOR_STAND, 20, 5), spawn(EntityType.VILLAGER, 20, 5)};
        Entity[] zombies = {spawn(EntityType.ZOMBIE, 20, 5), spawn(EntityType.ZOMBIE, 21, 5), spawn(EntityType.ZOMBIE, 22, 5), spawn(EntityType.ZOMBIE, 23, 5)};
        ticks(10, 0);
        // Ten healthy ticks remove nothing: 2 + 4 kept + 4 zombies are all still valid.
        assertEquals(10, valid(tnt, item) + valid(kept) + valid(zombies));

        lagUntil(() -> !tnt.isValid());
        // When the TNT goes, the item and only one zombie go with it, so TNT, items and mobs share
        // the one limit of 3 per tick.
        assertEquals(Arrays.asList(false, false, 3L), Arrays.asList(tnt.isValid(), item.isValid(), valid(zombies)));
        // Four more lagging ticks clear the other zombies, while the player, item frame, armor
        // stand and villager all survive.
        ticks(4, 150);
        assertEquals(0, valid(zombies));
        assertEquals(4, valid(kept));

        edit("config.yml", "clear-items: true", "clear-items: false");
        edit("config.yml", "clear-mobs: true", "clear-mobs: false");
        reload();
        // With clear-items and clear-mobs off, TNT is still removed but the item and zombie in
        // stay must remain.
        Entity tnt2 = spawn(EntityType.TNT, 20, 5);
        Entity[] stay = {spawn(EntityType.ITEM, 20, 5), spawn(EntityType.ZOMBIE, 20, 5)};
        lagUntil(() -> !tnt2.isValid());
        assertEquals(2, valid(stay));
    }

    @Test
    void profilerAlertsAdminsWithATeleportButtonOncePerCooldown() throws Exception {
        // The threshold is lowered to exactly the chunk's score of 15, so an alert needs the score
        // to reach the threshold, not exceed it.
        edit("config.yml", "threshold-score: 200.0", "threshold-score: 15.0");
        // Profiler is off first, to show that lagging ticks alone send no alert.
        edit("config.yml", "  profiler:\n    enabled: true", "  profiler:\n    enabled: false");
        reload();
        Player admin = join("Admin", true, 0, 0);
        Player guest = join("Guest", false, 0, 0);
        List<BaseComponent> alerts = admin.spigot().getReceived();
        // The armor stand, hoppers, spawner, chest and redstone block all lie in chunk -1, 0; the
        // chest adds nothing to the score.
        world.getChunkAt(-1, 0);
        // Chunk -1, 0 scores 1 entity + 2 hoppers x2 + 1 spawner x5 + 10 redstone x0.5 = 15
        spawn(EntityType.ARMOR_STAND, -3, 4);
        world.getBlockAt(-5, 64, 3).setType(Material.HOPPER);
        world.getBlockAt(-6, 64, 3).setType(Material.HOPPER);
        world.getBlockAt(-7, 64, 3).setType(Material.SPAWNER);
        world.getBlockAt(-8, 64, 8).setType(Material.CHEST);
        Runnable redstone = () -> {
            for (int i = 0; i < 10; i++) server.getPluginManager().callEvent(new BlockRedstoneEvent(world.getBlockAt(-1, 64, 0)));
        };
        redstone.run();
        ticks(61, 0);
        ticks(10, 150);
        assertTrue(alerts.isEmpty());

        edit("config.yml", "  profiler:\n    enabled: false", "  profiler:\n    enabled: true");
        reload();
        // Redstone is fired again after the reload, before the lagging ticks that should raise the
        // alert.
        redstone.run();
        lagUntil(() -> !alerts.isEmpty());
        assertTrue(log.stream().anyMatch(line -> line.contains("[-1, 0]! Score: 15")));
        // Only players with the admin permission get the alert.
        assertTrue(guest.spigot().getReceived().isEmpty());
        ClickEvent click = alerts.get(0).getExtra().get(0).getClickEvent();
        // The click command carries a leading slash, which dispatchCommand does not take, hence
        // substring(1).
        server.dispatchCommand(admin, click.getValue().substring(1));
        Location at = admin.getLocation();
        // The button lands at column -8, 8, where the chest at y 64 is the highest block: -8 +
        // 0.5, 65, 8 + 0.5.
        assertEquals(Arrays.asList(-7.5, 65.0, 8.5), Arrays.asList(at.getX(), at.getY(), at.getZ()));

        // Ten more lagging ticks still give one alert, because the chunk is under cooldown.
        ticks(10, 150);
        assertEquals(1, alerts.size());
    }

    @Test
    void idleModeUnloadsChunksFarFromSpawnWhileNobodyIsOnline() throws Exception {
        edit("config.yml", "chunks-per-tick: 5", "chunks-per-tick: 2");
        reload();
        // The far chunks are 9 or more chunks from spawn chunk 0, 0 along an axis, while the near
        // ones are at most 8 along each axis.
        int[][] far = {{9, 0}, {0, -9}, {-9, 9}, {20, 20}};
        int[][] near = {{8, 8}, {0, 0}, {-8, -8}};
        for (int[] chunk : far) world.getChunkAt(chunk[0], chunk[1]);
        for (int[] chunk : near) world.getChunkAt(chunk[0], chunk[1]);
        ticks(61, 0);
        // Waits up to 5 ticks for the first unload pass, which must remove exactly 2 of the 7
        // chunks, matching chunks-per-tick.
        for (int i = 0; i < 5 && world.getLoadedChunks().length == 7; i++) ticks(1, 0);
        assertEquals(5, world.getLoadedChunks().length);
        ticks(10, 0);
        for (int[] chunk : far) assertFalse(world.isChunkLoaded(chunk[0], chunk[1]));
        for (int[] chunk : near) assertTrue(world.isChunkLoaded(chunk[0], chunk[1]));

        // Once a player is online, a far chunk loaded afterwards stays loaded.
        join("Admin", true, 0, 0);
        world.getChunkAt(30, 30);
        ticks(10, 0);
        assertTrue(world.isChunkLoaded(30, 30));
    }

    @Test
    void disableStopsTheEngineAndTheCleanupTimer() throws Exception {
        ticks(61, 0);
        // Two tasks, the engine and the cleanup timer, are pending. The server here only calls
        // onDisable, so the plugin must cancel both itself.
        assertEquals(2, server.getScheduler().getPendingTasks().size());
        server.disablePlugin(plugin);
        assertTrue(server.getScheduler().getPendingTasks().isEmpty());
    }
}
