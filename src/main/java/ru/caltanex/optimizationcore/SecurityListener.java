/*
 * Cancels book edits whose new content exceeds the configured page count or per-page length, and
 * logs the player's name. It skips events that are already cancelled.
 */
package ru.caltanex.optimizationcore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;

public class SecurityListener implements Listener {

    private final OptimizationCore plugin;

    public SecurityListener(OptimizationCore plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookEdit(PlayerEditBookEvent event) {
        if (!plugin.isBlockBooksEnabled()) return;

        BookMeta meta = event.getNewBookMeta();
        // Books with no pages pass unchecked.
        if (!meta.hasPages()) return;

        int pageCount = meta.getPages().size();
        
        // Page count is checked first, so an oversize book is logged only for that reason.
        if (pageCount > plugin.getBookMaxPages()) {
            event.setCancelled(true);
            plugin.getLogger().warning("Игрок " + event.getPlayer().getName() + " пытался создать книгу с " + pageCount + " страницами (Превышен лимит)!");
            return;
        }

        for (String page : meta.getPages()) {
            // length counts UTF-16 chars of the raw page text; with the default 1500, a 1501-char
            // page cancels the whole edit.
            if (page.length() > plugin.getBookMaxChars()) {
                event.setCancelled(true);
                plugin.getLogger().warning("Игрок " + event.getPlayer().getName() + " пытался создать краш-книгу (Слишком много символов на странице)!");
                return;
            }
        }
    }
}
