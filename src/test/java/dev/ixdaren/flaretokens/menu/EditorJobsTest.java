/*
 * Drives the menu editors end to end on an in-process server: the layout list, the in-game editor
 * and how it keeps the player's inventory aside, and the web editor reached over HTTP through a
 * local editor service. The single @BeforeAll starts the web service first and puts its address
 * into the flaretokens.web.url system property. Only then does it start the server with Alex and
 * Bob, so the plugin loads already pointed at that service, and it ops Alex. Both tests share the
 * server, plugin and service. The helpers drops, count and hasTools read world entities and
 * inventories to check what the editor gave back, kept or removed.
 */
package dev.ixdaren.flaretokens.menu;

import static dev.ixdaren.flaretokens.JobServer.say;
import static dev.ixdaren.flaretokens.JobServer.says;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import standin.StandInServer;
import standin.services.WebEditorService;

/** Jobs 73-76: the layout list, the in-game editor, its inventory protection, and the web editor through the stand-in service. */
class EditorJobsTest {

    /**
     * Shared by both tests and set once in start; stop tears the server and service down in the
     * reverse of their start order.
     */
    private static StandInServer server;
    private static FlareTokens plugin;
    private static WebEditorService service;

    @BeforeAll
    static void start() throws Exception {
        // The port is read back from the service instead of being fixed, so the URL built next
        // follows whatever port it bound.
        service = WebEditorService.start(0);
        System.setProperty("flaretokens.web.url", "http://127.0.0.1:" + service.port() + "/v1");
        server = JobServer.start(JobServer.withConfig("editors"), "Alex", "Bob");
        plugin = FlareTokens.get();
        server.run("op Alex");
    }

    @AfterAll
    static void stop() {
        server.stop();
        service.stop();
        // The property is pointed at port 1 rather than cleared, so anything that reads it later
        // in this JVM no longer reaches the stopped service.
        System.setProperty("flaretokens.web.url", "http://127.0.0.1:1/");
    }

    @Test
    void layoutListEditorAndItsInventoryProtection() throws Exception {
        // job 73
        assertTrue(says("as Bob tokens editor", "[Bob] Tokens » You do not have permission."));
        // Passing the whole output as the message makes a failed match print everything the server
        // showed.
        assertTrue(says("as Alex tokens editor", "[Alex] menu \"FlareTokens » Menus and shops\"", "slot 29: ENDER_CHEST x1 \"main\""), server.output().toString());
        // The slot 50 click leads to a chat prompt for a new menu's name; the answer main names an
        // existing shop and is refused, so the prompt has to be opened again.
        say("click Alex 50", 5);
        assertTrue(says("chat Alex main", "[Alex] Tokens » The name main is already taken."));
        say("click Alex 50", 5);
        // The answer "Gem Shop!" becomes the id gemshop, with the space, capitals and bang gone,
        // as both the created message and the file shops/gemshop.yml show.
        assertTrue(says("chat Alex Gem Shop!", "[Alex] Tokens » Created the menu gemshop.", "[Alex] menu \"FlareTokens » Editing gemshop\""), server.output().toString());
        assertTrue(new File(plugin.getDataFolder(), "shops/gemshop.yml").isFile() && plugin.menus().get("gemshop") != null);
        // Closing the editing menu is enough to save the new menu.
        assertTrue(says("close Alex", "[Alex] Tokens » Saved gemshop."));

        // job 74: move the product, rename it, undo, rename again, save with the exit tool
        server.run("give Alex DIRT 5");
        // An unknown shop name is refused with a message instead of opening an editor.
        assertTrue(says("as Alex tokens editor nosuch", "[Alex] Tokens » There is no shop named nosuch."));
        assertTrue(says("as Alex tokens editor main", "[Alex] Tokens » Editing main. Your tools are in your hotbar"), server.output().toString());
        Player alex = server.getPlayerExact("Alex");
        // The 5 dirt given just before must be out of the inventory once the editor opens, and
        // they must come back after the save.
        assertEquals(0, count(alex, Material.DIRT), "the inventory is kept aside");
        // The clicks on 13 and then 10 move the product into slot 10, where the right click picks
        // it, so the later rename and undo act on that slot.
        say("click Alex 13", 5);
        say("click Alex 10", 5);
        assertTrue(says("click Alex 10 right", "[Alex] (action bar) Picked 5 levels"), server.output().toString());
        // Slot 38 opens a chat prompt, and the answer Fancy becomes the display name of the picked
        // item in slot 10.
        say("click Alex 38", 5);
        assertTrue(says("chat Alex Fancy", "slot 10: EXPERIENCE_BOTTLE x1 \"Fancy\""), server.output().toString());
        // Slot 56 undoes the rename and puts the earlier name "5 levels" back.
        assertTrue(says("click Alex 56", "(action bar) Undone", "slot 10: EXPERIENCE_BOTTLE x1 \"5 levels\""), server.output().toString());
        say("click Alex 38", 5);
        assertTrue(says("chat Alex Fancy", "slot 10: EXPERIENCE_BOTTLE x1 \"Fancy\""), "the slot stays picked: " + server.output());
        // Slot 62 saves and leaves the editor; after that the 5 dirt are back and no tool remains.
        assertTrue(says("click Alex 62", "[Alex] Tokens » Saved main."), server.output().toString());
        assertEquals(5, count(alex, Material.DIRT));
        assertFalse(hasTools(alex));
        // Bob opening the shop sees the renamed item, so the save reached the live menu as well as
        // the file.
        assertTrue(says("as Bob tokens shop main", "[Bob]   slot 10: EXPERIENCE_BOTTLE x1 \"Fancy\""), server.output().toString());
        say("close Bob", 5);

        // job 75: a thrown tool is gone; leaving gives the inventory back
        say("as Alex tokens editor main", 5);
        // Holding hotbar slot 8 and dropping it throws that tool, a slime ball here; afterwards no
        // SLIME_BALL may lie in the world.
        say("hold Alex 8", 5);
        say("drop Alex", 5);
        assertFalse(drops().anyMatch(i -> i.getType() == Material.SLIME_BALL), "the dropped tool is removed");
        // Quitting with the editor open stands in for leaving: rejoining must hand back the dirt
        // with no tools.
        server.run("quit Alex");
        server.run("join Alex");
        // The player is looked up again after the rejoin instead of reusing the earlier reference.
        alex = server.getPlayerExact("Alex");
        assertEquals(5, count(alex, Material.DIRT));
        assertFalse(hasTools(alex));

        // a crash left the kept inventory in its file and the tools in the player: the next join gives it back
        File stash = new File(plugin.getDataFolder(), "editor-inventories/" + alex.getUniqueId() + ".yml");
        // While a session is open, the kept inventory sits in a YAML file named by the player's
        // UUID under editor-inventories.
        say("as Alex tokens editor main", 5);
        assertTrue(stash.isFile());
        // The stash is copied while editing so it can be put back after the normal close and quit,
        // which recreates what a crash would leave on disk.
        File copy = new File(stash.getParentFile(), "copy");
        Files.copy(stash.toPath(), copy.toPath());
        // The tool-filled contents are captured now and pushed into the player after the rejoin,
        // so the player also holds tools as after a crash.
        ItemStack[] tools = alex.getInventory().getContents();
        say("close Alex", 5);
        server.run("quit Alex");
        Files.move(copy.toPath(), stash.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.run("join Alex");
        alex = server.getPlayerExact("Alex");
        alex.getInventory().setContents(tools);
        // With the tools back in the player and the dirt only in the stash file, the count must be
        // 0 until the plugin restores the inventory.
        assertEquals(0, count(alex, Material.DIRT));
        // Holds the rejoined player under a name that is not reassigned afterwards.
        Player rejoined = alex;
        // The give-back message is polled for with server.until instead of being checked at once,
        // because the restore follows the join.
        assertTrue(server.until(() -> shown("[Alex] Tokens » Your inventory was given back."), 100), server.output().toString());
        assertEquals(5, count(rejoined, Material.DIRT));
        // The restore must both strip the tools and delete the stash file.
        assertFalse(hasTools(rejoined) || stash.exists());

        // dying while editing: the kept items drop, the tools never do
        say("as Alex tokens editor main", 5);
        // Bob kills Alex while the editor is open; the kept dirt leaves the player and is found
        // among the world drops, while no dropped item is recognised as a tool by
        // EditorSession.toolOf.
        say("kill Bob Alex", 5);
        assertEquals(0, count(rejoined, Material.DIRT));
        assertTrue(drops().anyMatch(i -> i.getType() == Material.DIRT));
        assertFalse(drops().anyMatch(i -> EditorSession.toolOf(i) != null));
    }

    @Test
    void webEditorOpenApplyConfirmUndo() throws Exception {
        // Permission and session checks come first: Bob lacks permission, and Alex cannot apply
        // before any session exists.
        assertTrue(says("as Bob tokens web", "[Bob] Tokens » You do not have permission."));
        assertTrue(says("as Alex tokens web apply ABC", "[Alex] Tokens » No editor session is open."));
        assertTrue(says("as Alex tokens web", "[Alex] Tokens » Click to open the editor (valid 2 h) <http://127.0.0.1:"), server.output().toString());
        Matcher m = Pattern.compile("<(http://127\\.0\\.0\\.1:\\d+/e/\\w+)>").matcher(String.join("\n", server.output()));
        assertTrue(m.find());
        String link = m.group(1);
        // A second request right away is refused by the 30s cooldown.
        assertTrue(says("as Alex tokens web", "[Alex] Tokens » Wait 30s before opening another link."), "cooldown: " + server.output());

        // the browser: load the menus, edit the main shop's title, send it back with a broken file
        HttpClient browser = HttpClient.newHttpClient();
        // A GET on the link returns a JSON bundle whose menus map holds each file's text keyed by
        // its relative path, such as shops/main.yml.
        Map<?, ?> bundle = new Gson().fromJson(browser.send(HttpRequest.newBuilder(URI.create(link)).build(),
                HttpResponse.BodyHandlers.ofString()).body(), Map.class);
        String main = (String) ((Map<?, ?>) bundle.get("menus")).get("shops/main.yml");
        assertTrue(main.contains("Token Shop"));
        // The posted bundle edits main, adds an invalid file with 9 rows and adds a copy of main
        // as extra, so apply has an edit, an error and a new file to report.
        String edited = new Gson().toJson(Map.of("menus", Map.of("shops/main.yml", main.replace("Token Shop", "Web Shop"),
                "shops/bad.yml", "rows: 9\n", "shops/extra.yml", main)));
        // The POST reply carries the code that the player types into apply to pull these changes
        // into the game.
        String code = (String) new Gson().fromJson(browser.send(HttpRequest.newBuilder(URI.create(link))
                .POST(HttpRequest.BodyPublishers.ofString(edited)).build(), HttpResponse.BodyHandlers.ofString()).body(), Map.class).get("code");

        // A wrong code is refused without ending the session, since the real code still works
        // right after.
        assertTrue(says("as Alex tokens web apply WRONG1", "[Alex] Tokens » That code is not valid."));
        // The preview marks main with ~ and lists bad.yml with ! and its reason; "2 changes"
        // counts main and extra, because the invalid file is left out.
        assertTrue(says("as Alex tokens web apply " + code, "~ shops/main.yml", "! shops/bad.yml: rows must be 1 to 6",
                "Type /tokens web confirm to save 2 changes"), server.output().toString());
        File shop = new File(plugin.getDataFolder(), "shops/main.yml");
        assertEquals(main, Files.readString(shop.toPath()), "nothing is written before the confirmation");
        // Confirm writes both files and names a backup whose name starts with menus-web-.
        assertTrue(says("as Alex tokens web confirm", "[Alex] Tokens » Saved 2 files. Backup: menus-web-"), server.output().toString());
        assertTrue(Files.readString(shop.toPath()).contains("Web Shop"));
        assertFalse(new File(plugin.getDataFolder(), "shops/bad.yml").exists());
        File extra = new File(plugin.getDataFolder(), "shops/extra.yml");
        assertTrue(extra.exists());
        // Bob sees the new title at once, so the confirm also updates the running menus.
        assertTrue(says("as Bob tokens shop main", "[Bob] menu \"Web Shop\""), server.output().toString());
        say("close Bob", 5);

        // Undo restores main's old text and deletes extra.yml, which did not exist before the
        // apply; a second undo finds nothing left.
        assertTrue(says("as Alex tokens web undo", "[Alex] Tokens » The last web change was undone."));
        assertEquals(main, Files.readString(shop.toPath()));
        assertFalse(extra.exists(), "a file the apply created is taken back");
        assertTrue(says("as Alex tokens web undo", "[Alex] Tokens » There is nothing to undo."));
        assertTrue(says("as Alex tokens web close", "[Alex] Tokens » The editor session was closed."));
        // After close, even the code that worked before is refused because no session remains.
        assertTrue(says("as Alex tokens web apply " + code, "[Alex] Tokens » No editor session is open."));
    }

    /** The items lying in the world. */
    private static java.util.stream.Stream<ItemStack> drops() {
        // Walks every loaded chunk of world and keeps only dropped-item entities, so items in
        // unloaded chunks are not seen.
        return Arrays.stream(server.getWorld("world").getLoadedChunks()).flatMap(c -> Arrays.stream(c.getEntities()))
                .filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack());
    }

    private static int count(Player p, Material m) {
        // Sums stack amounts rather than counting stacks and skips null slots; one stack of 5 dirt
        // counts as 5.
        return Arrays.stream(p.getInventory().getContents()).filter(i -> i != null && i.getType() == m).mapToInt(ItemStack::getAmount).sum();
    }

    private static boolean hasTools(Player p) {
        // Any slot for which EditorSession.toolOf returns non-null counts as a tool; the whole
        // contents array, empty slots included, is handed to toolOf.
        return Arrays.stream(p.getInventory().getContents()).anyMatch(i -> EditorSession.toolOf(i) != null);
    }
}
