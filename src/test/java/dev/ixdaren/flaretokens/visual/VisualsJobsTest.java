/*
 * Exercises leaderboards, podiums, toasts, the resource pack and cheque tooltip styles through
 * commands on one in-process server. The tests check three things: the messages players see, the
 * text of visuals.yml, and the entities drawn in the world. Every test shares one server, plugin
 * and data folder, and start joins three players with balances and shortens the redraw interval.
 * Settings change through edit, which rewrites visuals.yml and reloads. World checks pick out each
 * board or podium by the coordinate its test placed it at, and refreshed keeps re-reading the
 * ranking while the server ticks until the drawing matches.
 */
package dev.ixdaren.flaretokens.visual;

import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.say;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;
import standin.world.StandInWorld;

/**
 * Jobs 77-84: leaderboards and podiums written to visuals.yml and drawn in the world as balances
 * change, the podium wand, toasts sent and on balance gains, the resource pack and tooltip styles
 * by pack status. Each check uses a player and a place of its own, so the order does not matter.
 */
class VisualsJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;
    /**
     * The plugin's data folder, holding visuals.yml, the pack zip and the pack files.
     */
    private static File data;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("visuals-jobs").toFile();
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        data = plugin.getDataFolder();
        // Alex at 500 and Bob at 300 are the two rows the balance board is expected to show in
        // that order; Cat, at 0 and without rights, checks refusals.
        join("Alex", 500);
        join("Bob", 300);
        join("Cat", 0);
        // boards and podiums are redrawn every leaderboards.refresh-seconds
        edit("  refresh-seconds: 30", "  refresh-seconds: 5");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void leaderboardsWrittenDrawnAndRefreshed() throws Exception {
        join("Lea", 0);
        server.run("op Lea");
        // The board takes its location from Lea's position; standing at 10 64 10 is stored as
        // 10.0, 65.0, 10.0, one block higher.
        server.run("tp Lea 10 64 10");
        say("as Lea tokens lb create top", 10);
        assertTrue(shown("[Lea] Tokens » Leaderboard top created (Balance)."), "job 77: " + server.output());
        String yml = visuals();
        assertTrue(yml.contains("leaderboards:\n  enabled: true") && yml.contains("  boards:\n    top:\n      enabled: true\n"
                + "      location: \"world, 10.0, 65.0, 10.0, 0\"\n      ranking: balance\n      size: 10\n"), yml);
        // Each pair holds a subcommand and the start of its refusal message; where a message lists
        // options, only its beginning is matched.
        for (String[] bad : new String[][]{{"lb create top", "top already exists."},
                {"lb create top2 nope", "nope is not a ranking. Use: balance, daily,"},
                {"lb create top2 balance 500", "500 is not a valid size."}, {"lb create top.2", "Usage: /tokens leaderboard"},
                {"lb move ghost", "There is no ghost."}, {"lb columns top 5", "5 is not a column count."},
                {"lb style top fancy", "fancy is not a style. Use: default"}}) {
            say("as Lea tokens " + bad[0], 10);
            assertTrue(shown("[Lea] Tokens » " + bad[1]), bad[0] + ": " + server.output());
        }
        say("as Cat tokens lb create mine", 10);
        assertTrue(shown("[Cat] Tokens » You do not have permission."), server.output().toString());
        // The console has no position to place a board at.
        say("tokens lb create mine", 10);
        assertTrue(shown("Tokens » Only players can do this."), server.output().toString());

        // job 80: the rows follow the ranking as balances change
        assertTrue(refreshed(() -> ranked(10, "Alex", "Bob")), "job 80: " + texts(e -> true));
        // The balance rows either follow a header line or start the text, so both shapes are
        // accepted.
        assertTrue(texts(e -> e.getLocation().getX() == 10).stream().anyMatch(t -> t.contains("\n500 tokens\n300 tokens\n")
                || t.startsWith("500 tokens\n300 tokens\n")), texts(e -> true).toString());
        // Bob's 300 + 1000 = 1300 overtakes Alex's 500.
        server.run("tokens give Bob 1000");
        assertTrue(refreshed(() -> ranked(10, "Bob", "Alex")), "job 80 after a gain: " + texts(e -> true));

        server.run("tp Lea 20 64 10");
        say("as Lea tokens lb move top", 10);
        assertTrue(shown("[Lea] Tokens » Leaderboard top moved here (Balance)."), server.output().toString());
        assertTrue(visuals().contains("location: \"world, 20.0, 65.0, 10.0, 0\""), visuals());
        // After the move the old board at x 10 must be gone and the one at x 20 must keep the new
        // order.
        assertTrue(server.until(() -> texts(e -> e.getLocation().getX() == 10).isEmpty()
                && ranked(20, "Bob", "Alex"), 40));

        say("as Lea tokens lb remove top", 10);
        assertTrue(shown("[Lea] Tokens » Deleted top."), server.output().toString());
        // The indented key is the board's entry under boards.
        assertFalse(visuals().contains("    top:"), visuals());
        assertTrue(server.until(() -> texts(e -> e.getLocation().getX() == 20).isEmpty(), 40));
        say("as Lea tokens lb list", 10);
        assertTrue(shown("[Lea] Tokens » Leaderboards: -"), server.output().toString());
        // the emptied section takes a new board again
        say("as Lea tokens lb create again weekly 3", 10);
        assertTrue(shown("[Lea] Tokens » Leaderboard again created (This week).") && visuals().contains("    again:\n"), visuals());
        say("as Lea tokens lb remove again", 10);
    }

    @Test
    void podiumsByCommandAndWand() throws Exception {
        join("Pod", 0);
        server.run("op Pod");
        server.run("tp Pod 0 64 -20");
        say("as Pod tokens podium create champs", 10);
        assertTrue(shown("[Pod] Tokens » Podium champs created with place 1 here. Set the others with /tokens podium place champs <place>."), "job 78: " + server.output());
        // Standing at 0 64 -20 stores the block centre, 0.5 and -19.5.
        assertTrue(visuals().contains("    champs:\n      enabled: true\n      ranking: balance\n      style: default\n      places:\n"
                + "        \"1\": \"world, 0.5, 64.0, -19.5, 0\""), visuals());
        server.run("tp Pod 3 64 -20");
        say("as Pod tokens podium place champs 2", 10);
        assertTrue(shown("[Pod] Tokens » Place 2 of champs set here."), server.output().toString());
        for (String[] bad : new String[][]{{"podium place champs 3", "Place 2 is already set."},
                {"podium place champs 0", "Usage: /tokens podium"}, {"podium unplace champs 5", "champs has no place 5."},
                {"podium ranking champs nope", "Usage: /tokens podium"}, {"podium place ghost 1", "There is no ghost."}}) {
            say("as Pod tokens " + bad[0], 10);
            assertTrue(shown("[Pod] Tokens » " + bad[1]), bad[0] + ": " + server.output());
        }
        // Places 1 and 2 both lie at z -19.5 (3 64 -20 becomes 3.5, -19.5), so two mannequins and
        // a text starting #2 are expected there.
        assertTrue(refreshed(() -> entities(e -> e.getType() == EntityType.MANNEQUIN && e.getLocation().getZ() == -19.5).size() == 2
                && texts(e -> e.getLocation().getZ() == -19.5).stream().anyMatch(t -> t.startsWith("#2 "))),
                "job 80 podium: " + entities(e -> true));

        // job 79: the wand sets the next free place on the clicked block, facing the player
        say("as Pod tokens podium tool champs", 10);
        assertTrue(shown("[Pod] Tokens » Here is the podium tool for champs."), server.output().toString());
        // hold selects the slot that carries the blaze rod tool, which slot finds.
        server.run("hold Pod " + slot(server.getPlayerExact("Pod"), Material.BLAZE_ROD));
        say("use Pod 5 63 -25", 10);
        assertTrue(shown("[Pod] Tokens » Place 3 of champs set here."), "job 79: " + server.output());
        // Using block 5 63 -25 stores the spot on top of it, 5.5, 64.0, -24.5, with yaw 180.
        assertTrue(visuals().contains("\"3\": \"world, 5.5, 64.0, -24.5, 180\""), visuals());
        say("use Pod 5 63 -25", 10);
        assertTrue(shown("[Pod] Tokens » Place 3 is already set."), server.output().toString());
        server.run("sneak Pod");
        say("use Pod", 10);
        assertTrue(shown("[Pod] Tokens » All places of champs are set."), server.output().toString());
        // Once every place is set, the rod is no longer in the inventory.
        assertEquals(-1, slot(server.getPlayerExact("Pod"), Material.BLAZE_ROD));

        say("as Pod tokens podium unplace champs 3", 10);
        assertTrue(shown("[Pod] Tokens » champs changed.") && !visuals().contains("\"3\":"), visuals());
        say("as Pod tokens podium remove champs", 10);
        assertTrue(shown("[Pod] Tokens » Deleted champs.") && !visuals().contains("champs:"), visuals());
        // Removing the podium has to clear every entity drawn at its z.
        assertTrue(server.until(() -> entities(e -> e.getLocation().getZ() == -19.5).isEmpty(), 40), entities(e -> true).toString());
    }

    @Test
    void toastsSentAndOnBalanceGains() throws Exception {
        join("Toa", 0);
        say("tokens toast Toa hi", 10);
        // Toasts start out disabled in visuals.yml, and edit turns them on.
        assertTrue(shown("Tokens » Toasts are turned off."), server.output().toString());
        edit("toasts:\n  enabled: false", "toasts:\n  enabled: true");
        for (String[] bad : new String[][]{{"toast Ghost hi", "Ghost is not online."}, {"toast Toa", "Usage: /tokens toast"},
                {"toast Toa [NOPE] hi", "NOPE is not an item."}}) {
            say("tokens " + bad[0], 10);
            assertTrue(shown("Tokens » " + bad[1]), bad[0] + ": " + server.output());
        }
        say("as Cat tokens toast Toa hi", 10);
        assertTrue(shown("[Cat] Tokens » You do not have permission."), server.output().toString());
        say("tokens toast Toa [DIAMOND] Well done", 10);
        assertTrue(shown("Tokens » Sent a test toast to Toa."), server.output().toString());
        assertTrue(server.until(() -> shown("[Toa] (toast) Well done"), 40), "job 81: " + server.output());

        // job 82: the highest milestone crossed, once; no toast below or when already past it
        say("tokens give Toa 999", 10);
        // 999 stays below the first milestone, so no toast appears.
        assertFalse(shown("(toast)"), server.output().toString());
        say("tokens give Toa 1", 10);
        // 999 + 1 = 1000 crosses the 1,000 milestone.
        assertTrue(server.until(() -> shown("[Toa] (toast) You have 1,000 tokens"), 40), "job 82: " + server.output());
        say("tokens give Toa 5", 10);
        // 1005 crosses nothing new, so no second toast comes.
        assertFalse(shown("(toast)"), server.output().toString());
        say("tokens set Toa 500000", 10);
        assertTrue(server.until(() -> shown("[Toa] (toast) You have 100,000 tokens"), 40), "job 82 set: " + server.output());
        // Jumping to 500000 passes both 10,000 and 100,000, but only the highest one is toasted.
        assertFalse(shown("You have 10,000 tokens"), server.output().toString());
    }

    @Test
    void packWrittenAndTooltipStylesFollowThePack() throws Exception {
        say("tokens pack", 10);
        File zip = new File(data, "FlareTokens-pack.zip");
        StringBuilder sha1 = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, matching the sha1 printed in the
        // message.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip.toPath()))) sha1.append(String.format("%02x", b));
        assertTrue(shown("Tokens » Pack files written to plugins/FlareTokens/resourcepack/ (plugins/FlareTokens/FlareTokens-pack.zip, sha1 "
                + sha1 + ")."), "job 83: " + server.output());
        say("as Cat tokens pack", 10);
        assertTrue(shown("[Cat] Tokens » You do not have permission."), server.output().toString());

        edit("tooltips:\n  enabled: false", "tooltips:\n  enabled: true");
        edit("  header:\n    text: \"\"", "  header:\n    text: \"&6Flare\"");
        File sprites = new File(data, "resourcepack/assets/flaretokens/textures/gui/sprites/tooltip");
        assertTrue(new File(sprites, "cheque_background.png").isFile() && new File(sprites, "cheque_frame.png.mcmeta").isFile(), "job 83 sprites");
        // The header colour code & becomes §, and this language file holds the toast goal text.
        assertEquals("{\"advancements.toast.goal\":\"§6Flare\"}",
                new String(Files.readAllBytes(new File(data, "resourcepack/assets/minecraft/lang/de_de.json").toPath()), StandardCharsets.UTF_8));
        // The pack files are also copied under another plugin's pack folder next to this data
        // folder.
        assertTrue(new File(data.getParentFile(), "FlareCore/pack/FlareTokens/assets/flaretokens/textures/gui/sprites/tooltip/cheque_frame.png").isFile(),
                "job 83: mirrored into the pack of FlareCore");

        // job 84: the cheque's style shows only while the player has the pack
        join("Tip", 100);
        // Tip joined with 100 tokens; withdrawing 10 makes the paper cheque, which has no style
        // while no pack is loaded.
        say("as Tip tokens withdraw 10", 10);
        Player tip = server.getPlayerExact("Tip");
        assertNull(style(tip), "job 84 without the pack");
        server.run("pack Tip SUCCESSFULLY_LOADED");
        // Reporting the pack as loaded restyles the cheque Tip already holds.
        assertTrue(server.until(() -> new NamespacedKey("flaretokens", "cheque").equals(style(tip)), 10), "job 84 with the pack");
        say("as Tip tokens withdraw 10", 10);
        // The second cheque, in slot 1, gets the style when it is made.
        assertEquals(new NamespacedKey("flaretokens", "cheque"), tip.getInventory().getItem(1).getItemMeta().getTooltipStyle(), "job 84 new cheque");
        // Declining the pack takes the style off again.
        server.run("pack Tip DECLINED");
        assertTrue(server.until(() -> style(tip) == null, 10), "job 84 declined");
        // a cheque picked up gets the style of the one who picks it up
        join("Tap");
        server.run("pack Tap SUCCESSFULLY_LOADED");
        server.run("hold Tip " + slot(tip, Material.PAPER));
        server.run("drop Tip");
        // Tip has no pack, so the dropped cheque carries no style until Tap, who has the pack,
        // picks it up.
        server.run("pickup Tap");
        Player tap = server.getPlayerExact("Tap");
        assertTrue(server.until(() -> new NamespacedKey("flaretokens", "cheque").equals(style(tap)), 10), "job 84 on pickup");
    }

    @Test
    void placesReadBothWritingsAndRefuseBadOnes() {
        // Spaces, semicolons and commas are all read as separators.
        assertEquals(3.0, Boards.place("world 1 2 3").getZ());
        assertEquals(90f, Boards.place("world; 1.5; 2; 3; 90").getYaw());
        // A number that does not parse, an unknown world or a missing coordinate gives null.
        assertNull(Boards.place("world, x, 2, 3"));
        assertNull(Boards.place("nether, 1, 2, 3"));
        assertNull(Boards.place("world, 1, 2"));
        // Writing the place back rounds to two decimals (-3.456 to -3.46), writes y as 64.0 and
        // the yaw as a whole 45.
        assertEquals("world, -3.46, 64.0, 2.5, 45", Boards.place(Boards.place("world, -3.456, 64, 2.5, 45")));
    }

    /** Ticks through the boards' redraws until the check holds; the ranking itself, read again every top.refresh-seconds, is read at once. */
    private static boolean refreshed(BooleanSupplier check) {
        return server.until(() -> {
            // Re-reading the ranking on every poll means only the board redraw has to be waited
            // for.
            plugin.tokens().refreshTop(true);
            return check.getAsBoolean();
        }, 700);
    }

    /** Whether the board at that x shows the first player's row above the second's (other tests' players may stand between). */
    private static boolean ranked(double x, String first, String second) {
        // Only the first text at that x holding both names decides; rows between them do not
        // matter.
        for (String t : texts(e -> e.getLocation().getX() == x)) {
            List<String> rows = Arrays.asList(t.split("\n"));
            if (rows.contains(first) && rows.contains(second)) return rows.indexOf(first) < rows.indexOf(second);
        }
        return false;
    }

    private static NamespacedKey style(Player p) {
        // Reads the style of the first paper stack, which is the cheque.
        return p.getInventory().getItem(slot(p, Material.PAPER)).getItemMeta().getTooltipStyle();
    }

    private static int slot(Player p, Material m) {
        ItemStack[] items = p.getInventory().getContents();
        // Returns the first slot holding that material, or -1 when none does.
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == m) return i;
        return -1;
    }

    /** Changes visuals.yml as an admin would, then reloads. */
    private static void edit(String from, String to) throws Exception {
        String yml = visuals();
        // If the expected text is missing, the test fails here instead of writing an unchanged
        // file.
        assertTrue(yml.contains(from), from);
        // String.replace changes every occurrence of from.
        Files.write(new File(data, "visuals.yml").toPath(), yml.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The plugin reads the rewritten file only after this reload.
        say("tokens reload", 10);
    }

    private static String visuals() throws Exception {
        return new String(Files.readAllBytes(new File(data, "visuals.yml").toPath()), StandardCharsets.UTF_8);
    }

    private static List<Entity> entities(Predicate<Entity> which) {
        List<Entity> out = new ArrayList<>();
        // The first world's entity list covers everything drawn by boards and podiums.
        for (Entity e : ((StandInWorld) server.getWorlds().get(0)).entities()) if (which.test(e)) out.add(e);
        return out;
    }

    /** The texts of the text displays, colours stripped. */
    private static List<String> texts(Predicate<Entity> which) {
        List<String> out = new ArrayList<>();
        // Only text displays are collected, and colour codes are stripped so checks compare plain
        // text.
        for (Entity e : entities(which)) if (e instanceof TextDisplay) out.add(ChatColor.stripColor(((TextDisplay) e).getText()));
        return out;
    }
}
