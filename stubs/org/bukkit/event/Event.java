// Stand-in for the Bukkit/Spigot server API: something that happened on the server.
package org.bukkit.event;

public abstract class Event {
}
