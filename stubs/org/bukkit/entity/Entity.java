// Stand-in for the Bukkit/Spigot server API: an entity in a world's entity list.
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {

    private final EntityType type;
    private Location location;
    private boolean valid = true;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public EntityType getType() { return type; }
    public Location getLocation() { return location; }
    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        location.getWorld().getEntities().remove(this);
    }

    /**
     * Always succeeds here; Bukkit can refuse a teleport and then return false.
     */
    public boolean teleport(Location to) {
        location.getWorld().getEntities().remove(this);
        location = to;
        to.getWorld().getEntities().add(this);
        return true;
    }
}
