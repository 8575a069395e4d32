// Stand-in for the Bukkit/Spigot server API: a player who keeps the messages sent to them.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {

    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final Spigot spigot = new Spigot();

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    public String getName() { return name; }
    public void addPermission(String permission) { permissions.add(permission); }
    /**
     * Only permissions added with addPermission count here; Bukkit also grants operators and
     * permissions that default to true.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public void sendMessage(String message) { messages.add(message); }
    public List<String> getMessages() { return messages; }
    public Spigot spigot() { return spigot; }

    public class Spigot {

        private final List<BaseComponent> received = new ArrayList<>();

        public void sendMessage(BaseComponent... components) { received.addAll(Arrays.asList(components)); }
        public List<BaseComponent> getReceived() { return received; }
    }
}
