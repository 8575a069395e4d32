// Stand-in for the Bukkit/Spigot server API: entity types, living or not.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), VILLAGER(true), ARMOR_STAND(true), TNT(false), ITEM(false), ITEM_FRAME(false);

    private final boolean alive;

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }
}
