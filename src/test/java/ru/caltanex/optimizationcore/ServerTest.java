/*
 * Base for the plugin tests. Before each test it builds a new Server with one normal world named
 * "world" and loads and enables the plugin into a temporary plugins folder. It then hooks the
 * plugin's logger so its messages collect in log. Subclasses move time with ticks and lagUntil,
 * add players with join, and change settings with edit followed by reload. Enabling happens during
 * loading, so the default files already exist when a test begins to edit them.
 */
package ru.caltanex.optimizationcore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with one world and the plugin loaded from plugin.yml. */
abstract class ServerTest {

    /**
     * JUnit gives each test a new empty directory, so the data folder plugins/<name from
     * plugin.yml> starts empty every time.
     */
    @TempDir
    File plugins;
    Server server;
    World world;
    OptimizationCore plugin;
    /**
     * Holds each record's raw message, without its parameters filled in.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void start() throws Exception {
        server = new Server();
        world = server.addWorld(new World("world", World.Environment.NORMAL));
        plugin = (OptimizationCore) server.loadPlugin(plugins);
        plugin.getLogger().addHandler(capture);
    }

    @AfterEach
    void stop() {
        plugin.getLogger().removeHandler(capture);
    }

    /**
     * An admin gets optimizationcore.admin. The chunk holding the spot is loaded first; x = -3
     * gives chunk -1 because >> 4 floors. addPlayer also adds the player to the world's entity
     * list.
     */
    Player join(String name, boolean admin, int x, int z) {
        Player player = new Player(name, new Location(world, x, 64, z));
        if (admin) player.addPermission("optimizationcore.admin");
        world.getChunkAt(x >> 4, z >> 4);
        server.addPlayer(player);
        return player;
    }

    /** Replaces text in a file of the data folder. */
    void edit(String file, String from, String to) throws Exception {
        // The assertion fails with the searched text as its message, so a default file that no
        // longer contains it fails the test instead of leaving the file unchanged. The file is not
        // reloaded here.
        Path path = new File(plugin.getDataFolder(), file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        assertTrue(text.contains(from), from);
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    void reload() {
        // Runs as the console, which has every permission.
        server.dispatchCommand(server.getConsoleSender(), "opt reload");
    }

    void ticks(int count, long millisApart) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Sleeps before each tick, so 0 gives back-to-back ticks and 150 spaces them out.
            Thread.sleep(millisApart);
            server.getScheduler().tick();
        }
    }

    /** Runs lagging ticks, 150 ms apart, until the condition holds. */
    void lagUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 40 lagging ticks, about 6 seconds, and then fails the assertion.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) ticks(1, 150);
        assertTrue(condition.getAsBoolean());
    }
}
