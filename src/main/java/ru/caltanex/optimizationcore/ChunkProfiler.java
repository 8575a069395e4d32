/*
 * Counts redstone activity per chunk and scores chunks reported by the engine, warning admins when
 * a chunk's weighted load reaches the configured threshold. onRedstone adds to a per-chunk
 * counter, and a repeating async task empties those counters, so the redstone figure only covers
 * activity since the last clear. analyzeChunkAsync reads that counter off the main thread,
 * computes the score, sets a per-chunk cooldown and calls sendAlert. sendAlert logs to the
 * console, then switches back to the main thread to message permitted players. Both maps are
 * shared by the event thread, the timer and the analysis tasks, which is why they are concurrent.
 */
package ru.caltanex.optimizationcore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.scheduler.BukkitTask;

public class ChunkProfiler implements Listener {

    private final OptimizationCore plugin;
    
    // Ключ формата: "world;x;z"
    private final ConcurrentHashMap<String, AtomicInteger> redstoneActivity = new ConcurrentHashMap<>();
    
    // Хранилище кулдаунов (когда перестать спамить по конкретному чанку)
    private final ConcurrentHashMap<String, Long> alertCooldowns = new ConcurrentHashMap<>();
    
    /**
     * Kept so shutdown can cancel the repeating task.
     */
    private final BukkitTask cleanupTask;

    public ChunkProfiler(OptimizationCore plugin) {
        this.plugin = plugin;
        
        // Очищаем кэш каждую минуту. 
        // Счетчики редстоуна нужны только для подсчета активности за последнюю минуту, а не за вечность.
        this.cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            redstoneActivity.clear();
            
            // Чистим протухшие кулдауны алертов
            long now = System.currentTimeMillis();
            // Only expired entries are dropped, so an active cooldown survives the clear of the
            // redstone map above.
            alertCooldowns.entrySet().removeIf(entry -> now > entry.getValue());
        }, 1200L, 1200L);
    }

    public void shutdown() {
        if (cleanupTask != null) cleanupTask.cancel();
    }

    // --- СБОР ДАННЫХ (Работает в моменте событий) ---

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRedstone(BlockRedstoneEvent event) {
        // When disabled, nothing new is counted, but existing counters stay until the next clear.
        if (!plugin.isProfilerEnabled()) return;

        // An arithmetic shift by 4 floors toward negative infinity, so block x = 17 gives chunk 1
        // and x = -1 gives chunk -1, matching chunk coordinates.
        int cx = event.getBlock().getX() >> 4;
        int cz = event.getBlock().getZ() >> 4;
        String worldName = event.getBlock().getWorld().getName();
        String chunkKey = getChunkKey(worldName, cx, cz);

        // computeIfAbsent creates the counter atomically, so concurrent events for a new chunk
        // share one AtomicInteger instead of overwriting each other.
        redstoneActivity.computeIfAbsent(chunkKey, k -> new AtomicInteger(0)).incrementAndGet();
    }

    // --- АНАЛИЗ (Вызывается из OptimizationEngine) ---

    public void analyzeChunkAsync(String worldName, int cx, int cz, int entitiesCount, int hoppersCount, int spawnersCount) {
        // Checked on the calling thread, so no async task is scheduled while the profiler is off.
        if (!plugin.isProfilerEnabled()) return;

        // Выносим расчет score в асинхронный поток
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String chunkKey = getChunkKey(worldName, cx, cz);

            // 1. Проверяем Cooldown (если уже алертили по этому чанку недавно — игнорируем)
            if (System.currentTimeMillis() < alertCooldowns.getOrDefault(chunkKey, 0L)) {
                return;
            }

            // 2. Считаем Redstone активность
            AtomicInteger redstoneCountAtomic = redstoneActivity.get(chunkKey);
            // No entry means no redstone events since the last clear, counted as 0.
            int redstoneCount = redstoneCountAtomic != null ? redstoneCountAtomic.get() : 0;

            // 3. Формула критичности
            // Спавнеры и воронки имеют наибольший вес
            double score = (entitiesCount * 1.0) 
                         + (hoppersCount * 2.0) 
                         + (spawnersCount * 5.0) 
                         + (redstoneCount * 0.5);

            // 4. Алертинг
            if (score >= plugin.getProfilerThreshold()) {
                // Ставим кулдаун
                alertCooldowns.put(chunkKey, System.currentTimeMillis() + plugin.getProfilerCooldownMs());
                // Example: 100 entities, 20 hoppers, 10 spawners and 40 redstone events give 100 +
                // 40 + 50 + 20 = 210, which meets the default threshold of 200. The cooldown is
                // stored first, so later analyses of the chunk return early until it expires.
                sendAlert(worldName, cx, cz, entitiesCount, hoppersCount, spawnersCount, redstoneCount, score);
            }
        });
    }

    /**
     * Called from the async analysis task; it builds both messages there and only hands player
     * messaging to the main thread.
     */
    private void sendAlert(String worldName, int cx, int cz, int entities, int hoppers, int spawners, int redstone, double score) {
        // Вычисляем центр чанка для телепортации
        int blockX = (cx << 4) + 8;
        // Chunk coordinates are shifted back to block coordinates plus 8 for the middle, e.g. cx =
        // -2 gives -32 + 8 = -24.
        int blockZ = (cz << 4) + 8;

        // 1. Лог в консоль
        String consoleMsg = String.format(
            "[АЛАРМ] Нагрузка в %s [%d, %d]! Score: %.1f | Мобы: %d | Воронки: %d | Спавнеры: %d | Редстоун: %d",
            worldName, cx, cz, score, entities, hoppers, spawners, redstone
        );
        plugin.getLogger().warning(consoleMsg);

        // 2. Кликабельный алерт для Администраторов (Через BungeeCord Chat API)
        TextComponent message = new TextComponent("§4[АЛАРМ] §cЧанк §e" + cx + ", " + cz + " §c(" + worldName + ") вызывает лаги! ");
        
        TextComponent tpButton = new TextComponent("§a§l[ТЕЛЕПОРТ]");
        // The command carries the world name and block-centre X and Z, the four arguments the tp
        // branch of OptimizationCore.onCommand expects.
        tpButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/opt tp " + worldName + " " + blockX + " " + blockZ));
        tpButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§7Нажми, чтобы телепортироваться").create()));
        
        message.addExtra(tpButton);

        // Отправляем только онлайн админам
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Player lookup and messaging happen in this main-thread task because sendAlert itself
            // runs asynchronously; the one component is sent to every matching player.
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Same permission that onCommand requires, so recipients can also run the tp
                // command.
                if (p.hasPermission("optimizationcore.admin")) {
                    p.spigot().sendMessage(message);
                }
            }
        });
    }

    /**
     * Both onRedstone and analyzeChunkAsync build keys here, so their lookups match only while
     * this format stays identical for both.
     */
    private String getChunkKey(String worldName, int x, int z) {
        return worldName + ";" + x + ";" + z;
    }
}
