/*
 * Exercises the /opt command and the book-edit guard through the server that ServerTest builds
 * fresh for each test. Commands go through dispatchCommand and book edits are fired as
 * PlayerEditBookEvent. Each test then checks the messages a player received, where the player
 * stands, or whether the edit was cancelled. Settings are changed by editing the default files in
 * the data folder and only take effect after an "opt reload".
 */
package ru.caltanex.optimizationcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

class CommandAndBookTest extends ServerTest {

    /**
     * Colour-coded prefix expected at the start of reload and help replies; the tp replies are
     * compared without it.
     */
    private static final String PREFIX = "§4[OC] §7";

    /**
     * Returns true when a listener cancelled the edit, i.e. the book was refused.
     */
    private boolean editBook(Player player, String... pages) {
        PlayerEditBookEvent event = new PlayerEditBookEvent(player, new BookMeta(pages));
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /**
     * new char[length] is all '\0', so replace turns it into length 'x' characters; pages(2, 3)
     * gives {"xxx", "xxx"}.
     */
    private static String[] pages(int count, int length) {
        String[] pages = new String[count];
        Arrays.fill(pages, new String(new char[length]).replace('\0', 'x'));
        return pages;
    }

    /**
     * Coordinates are compared as exact doubles, so a block-centred 40.5 must come out as exactly
     * 40.5.
     */
    private static void assertAt(Player player, World world, double x, double y, double z) {
        Location at = player.getLocation();
        assertEquals(world, at.getWorld());
        assertEquals(Arrays.asList(x, y, z), Arrays.asList(at.getX(), at.getY(), at.getZ()));
    }

    @Test
    void reloadReadsConfigAndMessagesAgainOnlyForAdmins() throws Exception {
        Player admin = join("Admin", true, 0, 0);
        Player guest = join("Guest", false, 0, 0);
        // Both files are edited before any reload, so the running plugin keeps the old message and
        // the page limit of 50 until someone reloads.
        edit("messages.yml", "Конфигурация и сообщения перезагружены!", "Готово");
        edit("config.yml", "book-max-pages: 50", "book-max-pages: 2");

        // Guest lacks optimizationcore.admin, so the reload is refused and a 3-page book still
        // passes under the old limit of 50.
        server.dispatchCommand(guest, "opt reload");
        assertEquals(Arrays.asList(PREFIX + "§cУ вас нет прав на эту команду!"), guest.getMessages());
        assertFalse(editBook(guest, "a", "b", "c"));

        // After the admin's reload the new text arrives, still with the prefix and §a, and the new
        // limit of 2 cancels the same 3-page book.
        server.dispatchCommand(admin, "opt reload");
        assertEquals(Arrays.asList(PREFIX + "§aГотово"), admin.getMessages());
        assertTrue(editBook(guest, "a", "b", "c"));
    }

    @Test
    void tpPutsThePlayerAboveTheHighestBlock() {
        Player admin = join("Admin", true, 0, 0);
        World nether = server.addWorld(new World("world_nether", World.Environment.NETHER));
        world.getBlockAt(40, 70, -24).setType(Material.STONE);

        // Stone at y 70 makes the landing spot 71, and x and z are moved to the block centre: 40 +
        // 0.5 and -24 + 0.5.
        server.dispatchCommand(admin, "opt tp world 40 -24");
        assertAt(admin, world, 40.5, 71, -23.5);
        // In a column with no set blocks the expected y is 101 in the normal world and 81 in the
        // nether.
        server.dispatchCommand(admin, "opt tp world 100 100");
        assertAt(admin, world, 100.5, 101, 100.5);
        server.dispatchCommand(admin, "opt tp world_nether 8 8");
        assertAt(admin, nether, 8.5, 81, 8.5);
        // An unknown world and a non-numeric x each get an error and leave the player where the
        // nether teleport put them.
        server.dispatchCommand(admin, "opt tp nowhere 1 1");
        server.dispatchCommand(admin, "opt tp world one 1");
        String done = "§aВы успешно телепортированы в лагающий чанк!";
        assertEquals(Arrays.asList(done, done, done, "§cМир не найден!", "§cНеверные координаты!"), admin.getMessages());
        assertAt(admin, nether, 8.5, 81, 8.5);
        // From the console the command must still report itself handled, even though the console
        // is not a player who can be moved.
        assertTrue(server.dispatchCommand(server.getConsoleSender(), "opt tp world 1 1"));
    }

    @Test
    void otherArgumentsGetTheHelp() {
        Player admin = join("Admin", true, 0, 0);
        server.dispatchCommand(admin, "opt");
        // Both a bare "opt" and a tp with only one coordinate get the same help line.
        server.dispatchCommand(admin, "opt tp world 1");
        String help = PREFIX + "§7Команды: §e/opt reload §7- перезагрузить конфиг, §e/opt tp <world> <x> <z> §7- телепорт в чанк";
        assertEquals(Arrays.asList(help, help), admin.getMessages());
    }

    @Test
    void bookGuardCancelsBooksOverEitherLimit() throws Exception {
        Player writer = join("Writer", false, 0, 0);
        // 51 one-character pages break the page limit, and a single 1501-character page breaks the
        // length limit even in a 2-page book.
        assertTrue(editBook(writer, pages(51, 1)));
        assertTrue(editBook(writer, "short", pages(1, 1501)[0]));
        // Each refusal logs one line naming the player, so two refusals give two lines.
        assertEquals(2, log.stream().filter(line -> line.startsWith("Игрок Writer")).count());
        // Exactly 50 pages of 1500 characters still pass, so both limits are inclusive; a book
        // with no pages passes too.
        assertFalse(editBook(writer, pages(50, 1500)));
        assertFalse(editBook(writer));

        edit("config.yml", "block-malicious-books: true", "block-malicious-books: false");
        reload();
        // With block-malicious-books off, even a book over both limits is allowed.
        assertFalse(editBook(writer, pages(51, 1501)));
    }
}
