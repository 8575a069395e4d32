// Stand-in for the Bukkit/Spigot server API: a block's redstone current changed.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockRedstoneEvent extends Event {

    private final Block block;

    public BlockRedstoneEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
