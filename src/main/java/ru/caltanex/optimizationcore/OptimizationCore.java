/*
 * Plugin entry point that loads config and messages, caches settings in volatile fields read by
 * the other classes, registers the listeners and starts the engine. onEnable fills the caches
 * before anything that reads the getters is registered or scheduled. The engine is created 60
 * ticks later and then runs every tick; onDisable cancels it and the profiler's timer. onCommand
 * handles reload, which refreshes the same caches, and tp, the target of the profiler's clickable
 * alerts.
 */
package ru.caltanex.optimizationcore;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

@SuppressWarnings({"deprecation"})
public final class OptimizationCore extends JavaPlugin {

    // Loaded from messages.yml in the data folder and replaced on each reload.
    private FileConfiguration messages;
    // Stays null until the delayed start task runs.
    private OptimizationEngine engine;
    private ChunkProfiler profiler;

    // --- ПОЛЯ КОНФИГА ---
    private volatile double criticalTps;
    private volatile boolean idleModeEnabled;
    private volatile int idleChunksPerTick;
    private volatile int cleanupLimitPerTick;
    private volatile boolean clearItemsEnabled;
    private volatile boolean clearMobsEnabled;
    // A new set is built and assigned on each cache, so readers see either the whole old set or
    // the whole new one.
    private volatile Set<String> mobWhitelist;
    private volatile boolean blockBooksEnabled;
    private volatile int bookMaxPages;
    private volatile int bookMaxChars;

    // Поля Профайлера
    private volatile boolean profilerEnabled;
    // Read from the async analysis tasks; volatile makes values written by a reload on the main
    // thread visible there.
    private volatile double profilerThreshold;
    // Milliseconds derived from minutes, e.g. the default 5 gives 300000.
    private volatile long profilerCooldownMs;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet.
        saveDefaultConfig();
        loadMessages();
        cacheConfigValues();

        // Created before registration and before the engine, which receives this instance in its
        // constructor.
        profiler = new ChunkProfiler(this);

        getServer().getPluginManager().registerEvents(new SecurityListener(this), this);
        getServer().getPluginManager().registerEvents(profiler, this);

        // Delay of 60 ticks (three seconds at 20 TPS) before the engine exists.
        getServer().getScheduler().runTaskLater(this, () -> {
            engine = new OptimizationEngine(this, profiler);
            // No initial delay and a period of one tick, so run executes once per server tick on
            // the main thread.
            engine.runTaskTimer(this, 0L, 1L);
            getLogger().info("OptimizationCore [Cross-Version] запущен и оптимизирует ваш сервер!");
        }, 60L);
    }

    @Override
    public void onDisable() {
        // The engine is null if the plugin is disabled before the delayed start task runs.
        if (engine != null) engine.cancel();
        if (profiler != null) profiler.shutdown();
    }

    // Called on enable and on reload; each default applies when its key is absent from config.yml.
    public void cacheConfigValues() {
        criticalTps = getConfig().getDouble("settings.critical-tps", 16.0);
        idleModeEnabled = getConfig().getBoolean("settings.idle-mode.enabled", true);
        idleChunksPerTick = getConfig().getInt("settings.idle-mode.chunks-per-tick", 5);
        cleanupLimitPerTick = getConfig().getInt("settings.cleanup.limit-per-tick", 20);
        clearItemsEnabled = getConfig().getBoolean("settings.cleanup.clear-items", true);
        clearMobsEnabled = getConfig().getBoolean("settings.cleanup.clear-mobs", true);

        mobWhitelist = new HashSet<>();
        List<String> list = getConfig().getStringList("settings.cleanup.whitelist");
        // Upper-casing lets whitelist entries in any case match the upper-case entity type names
        // the engine compares against.
        for (String mob : list) mobWhitelist.add(mob.toUpperCase());

        blockBooksEnabled = getConfig().getBoolean("settings.security.block-malicious-books", true);
        bookMaxPages = getConfig().getInt("settings.security.book-max-pages", 50);
        bookMaxChars = getConfig().getInt("settings.security.book-max-raw-chars-per-page", 1500);

        // Кэшируем настройки Профайлера
        profilerEnabled = getConfig().getBoolean("settings.profiler.enabled", true);
        profilerThreshold = getConfig().getDouble("settings.profiler.threshold-score", 200.0);
        profilerCooldownMs = getConfig().getLong("settings.profiler.cooldown-minutes", 5) * 60 * 1000;
    }

    private void loadMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        // Copies the bundled file only when missing; false means an existing file is never
        // overwritten.
        if (!messagesFile.exists()) saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public String getMsg(String path) {
        // The prefix is read on every call, so a reload changes it at once; a missing path returns
        // the fallback text with the path appended.
        String prefix = messages.getString("prefix", "§4[OC] §7");
        return prefix + messages.getString(path, "Сообщение не найдено: " + path);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any argument parsing, so even the help text needs the permission.
        if (!sender.hasPermission("optimizationcore.admin")) {
            sender.sendMessage(getMsg("no-permission"));
            return true;
        }

        // Config is re-read from disk before caching, otherwise cacheConfigValues would copy the
        // old in-memory values.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            loadMessages();
            cacheConfigValues();
            sender.sendMessage(getMsg("reloaded"));
            return true;
        }

        // Команда телепортации для алертов профайлера
        if (args.length == 4 && args[0].equalsIgnoreCase("tp")) {
            // Console senders get no reply, since there is no player to move.
            if (!(sender instanceof Player)) return true;
            Player player = (Player) sender;
            World w = Bukkit.getWorld(args[1]);
            if (w == null) {
                player.sendMessage("§cМир не найден!");
                return true;
            }
            
            try {
                int x = Integer.parseInt(args[2]);
                int z = Integer.parseInt(args[3]);
                int y;
                
                // Спасаем игрока от падения в пустоту/лаву в Нижнем мире
                if (w.getEnvironment() == World.Environment.NETHER) {
                    y = 80; 
                } else {
                    // Uses the highest block at the column as the floor.
                    y = w.getHighestBlockYAt(x, z);
                    // Example: an empty column returning 0 or less puts the player at y = 100 + 1.
                    if (y <= 0) y = 100; // Страховка для пустых чанков
                }
                
                // Adding 0.5 centres the player in the block and y + 1 places the feet above the
                // top block; x = -24 becomes -23.5.
                player.teleport(new Location(w, x + 0.5, y + 1, z + 0.5));
                player.sendMessage("§aВы успешно телепортированы в лагающий чанк!");
            } catch (NumberFormatException e) {
                // Reached when either coordinate is not a valid int.
                player.sendMessage("§cНеверные координаты!");
            }
            return true;
        }

        // Any other argument pattern, including none, shows the help message.
        sender.sendMessage(getMsg("help"));
        return true;
    }

    // Геттеры
    public double getCriticalTps() { return criticalTps; }
    public boolean isIdleModeEnabled() { return idleModeEnabled; }
    public int getIdleChunksPerTick() { return idleChunksPerTick; }
    public int getCleanupLimitPerTick() { return cleanupLimitPerTick; }
    public boolean isClearItemsEnabled() { return clearItemsEnabled; }
    public boolean isClearMobsEnabled() { return clearMobsEnabled; }
    // Returns the cached set itself, not a copy.
    public Set<String> getMobWhitelist() { return mobWhitelist; }
    public boolean isBlockBooksEnabled() { return blockBooksEnabled; }
    public int getBookMaxPages() { return bookMaxPages; }
    public int getBookMaxChars() { return bookMaxChars; }
    
    // Геттеры профайлера
    public boolean isProfilerEnabled() { return profilerEnabled; }
    public double getProfilerThreshold() { return profilerThreshold; }
    public long getProfilerCooldownMs() { return profilerCooldownMs; }
}
