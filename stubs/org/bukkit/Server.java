// Stand-in for the Bukkit/Spigot server API: holds worlds and players, loads the plugin from
// plugin.yml and dispatches commands; main() runs it as a console server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server() {
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public Collection<Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }

    public World addWorld(World world) {
        worlds.put(world.getName(), world);
        return world;
    }

    public void addPlayer(Player player) {
        players.add(player);
        player.getLocation().getWorld().getEntities().add(player);
    }

    /** Creates the main class named in plugin.yml with its data in pluginsFolder/name, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        Map<String, Object> declared = (Map<String, Object>) description.get("commands");
        if (declared != null) {
            for (String command : declared.keySet()) commands.put(command.toLowerCase(), plugin);
        }
        plugin.onEnable();
        return plugin;
    }

    /**
     * Only calls onDisable; Bukkit also cancels the plugin's scheduled tasks and unregisters its
     * listeners when disabling it.
     */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
    }

    /** Runs a command line, without the leading slash, as the sender; false for an unknown command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        JavaPlugin plugin = commands.get(parts[0].toLowerCase());
        if (plugin == null) return false;
        return plugin.onCommand(sender, new Command(), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.addWorld(new World("world", World.Environment.NORMAL));
        JavaPlugin plugin = server.loadPlugin(new File("plugins"));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started: type opt, opt reload or stop");

        // 20 ticks a second; console lines run on the main thread between ticks
        while (true) {
            server.getScheduler().tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().isEmpty()) continue;
                if (line.trim().equals("stop")) {
                    server.disablePlugin(plugin);
                    System.exit(0);
                }
                if (!server.dispatchCommand(server.getConsoleSender(), line)) System.out.println("Unknown command: " + line);
            }
            Thread.sleep(50);
        }
    }
}
