// Stand-in for the Bukkit/Spigot server API: what a tile entity tells of its block.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
}
