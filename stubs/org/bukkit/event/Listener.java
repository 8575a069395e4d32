// Stand-in for the Bukkit/Spigot server API: a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
