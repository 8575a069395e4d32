// Stand-in for the Bukkit/Spigot server API: a player signs or edits a book.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends Event implements Cancellable {

    private final Player player;
    private final BookMeta newBookMeta;
    private boolean cancelled;

    public PlayerEditBookEvent(Player player, BookMeta newBookMeta) {
        this.player = player;
        this.newBookMeta = newBookMeta;
    }

    public Player getPlayer() { return player; }
    /**
     * Returns the stored meta itself; Bukkit returns a copy.
     */
    public BookMeta getNewBookMeta() { return newBookMeta; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
