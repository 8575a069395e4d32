// Stand-in for the Bukkit/Spigot server API: block types, some of them tile entities.
package org.bukkit;

public enum Material {
    AIR(false), STONE(false), CHEST(true), HOPPER(true), SPAWNER(true);

    private final boolean tileEntity;

    Material(boolean tileEntity) { this.tileEntity = tileEntity; }

    public boolean isTileEntity() { return tileEntity; }
}
