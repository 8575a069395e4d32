// Stand-in for the Bukkit/Spigot server API: a book's pages.
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.List;

public class BookMeta {

    private final List<String> pages;

    public BookMeta(String... pages) { this.pages = Arrays.asList(pages); }

    public boolean hasPages() { return !pages.isEmpty(); }
    public List<String> getPages() { return pages; }
}
