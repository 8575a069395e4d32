// Stand-in for the Bukkit/Spigot server API: a mob, armor stand or player.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {

    public LivingEntity(EntityType type, Location location) { super(type, location); }
}
