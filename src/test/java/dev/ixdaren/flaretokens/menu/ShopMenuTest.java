/*
 * Drives the shop menus on an in-process server with real players joined by name. Commands, signs
 * and an anvil open shops, and simulated clicks either buy a product or run an item's actions. The
 * assertions read the logged output, token balances and inventories. All four tests share one
 * server, one plugin and six players set up once in start, so each test works with its own player
 * to keep balances apart. The shops fun and search are written as YAML files before the reload so
 * that the reload loads them.
 */
package dev.ixdaren.flaretokens.menu;

import static dev.ixdaren.flaretokens.JobServer.id;
import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.say;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/**
 * Jobs 42, 44-48, 52: a player opens shops (command, open commands, signs, anvil) and clicks
 * products and buttons: MenuListener hands the click to the session, which buys it or runs its actions.
 */
class ShopMenuTest {

    private static StandInServer server;
    /**
     * Both fields are set once in start and used by every test and by diamonds.
     */
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        // The plugin's data folder ends up under plugins/FlareTokens inside this directory, which
        // is why the shop files below are written there.
        File dir = Files.createTempDirectory("shop-jobs").toFile();
        // The server runs in this JVM, so FlareTokens.get() on the next line returns the plugin it
        // loaded.
        server = Main.startInProcess(dir, true);
        plugin = FlareTokens.get();
        // a shop with its own open command and permission, and an anvil menu that opens what is typed
        Files.writeString(new File(dir, "plugins/FlareTokens/shops/fun.yml").toPath(), String.join("\n",
                "title: Fun", "rows: 3", "open-commands: [fun]", "open-permission: fun.open", "items:",
                "  rich: {slot: 10, material: GOLD_BLOCK, name: Rich, show-if: ['[has_tokens] 1000']}",
                "  poor: {slot: 10, material: DIRT, name: Poor}",
                "  paid: {slot: 12, material: EMERALD, name: Paid, actions: ['[buy(tokens)] 50', '[console] give {player} diamond 2', '[actionbar] Paid 50']}",
                "  vip: {slot: 14, material: STONE, name: Vip, actions: [if, '[has_permission] fun.vip', do, '[message] vip yes', else, '[message] vip no', end]}",
                "  hub: {slot: 16, material: COMPASS, name: Hub, actions: ['[server] lobby']}",
                ""));
        // An anvil shop whose input-actions receive the typed text as {input}; '[open] {input}'
        // then opens the shop of that name, which the anvil check uses to reach items.
        Files.writeString(new File(dir, "plugins/FlareTokens/shops/search.yml").toPath(), String.join("\n",
                "title: Find", "type: ANVIL", "open-commands: [findshop]",
                "input-actions: ['[message] You typed {input}', '[open] {input}']",
                "items:", "  paper: {slot: 0, material: PAPER, name: name}", ""));
        // These config values only take effect after the reload below; tshop becomes an extra
        // command that opens the main shop.
        plugin.getConfig().set("shop.open-command", "tshop");
        // A zero cooldown lets back-to-back clicks, such as the Buy clicks in the rank test, each
        // count.
        plugin.getConfig().set("shop.click-cooldown-ms", 0);
        plugin.saveConfig();
        // Reloading after both the file writes and the config save makes the new shops and
        // settings load together.
        server.run("tokens reload");
        for (String name : new String[]{"Alex", "Bob", "Cara", "Dan", "Eve", "Op"}) join(name);
        // Op needs operator rights to create shop signs in shopSigns.
        server.run("op Op");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void clickOnAProductBuysIt() {
        server.run("tokens give Alex 500");
        // The grant is awaited rather than read at once, so the balance is polled until it reads
        // 500 or the limit runs out.
        assertTrue(server.until(() -> plugin.tokens().balance(id("Alex")) == 500, 200));

        say("as Alex tokens shop", 10);
        assertTrue(shown("[Alex] menu \"Token Shop\""), "shop: " + server.output());
        assertTrue(shown("[Alex]   slot 13: EXPERIENCE_BOTTLE"), "product: " + server.output());

        // the product in slot 13 costs 100 tokens and runs "xp add {player} 5 levels"; the click is
        // cancelled, so nothing reaches the cursor
        say("click Alex 13", 10);
        assertTrue(server.until(() -> shown("[Alex] Tokens » Bought 5 levels for 100 tokens."), 200), "click: " + server.output());
        // 500 given minus the 100-token price leaves 400.
        assertEquals(400, plugin.tokens().balance(id("Alex")));
        assertEquals(5, server.getPlayerExact("Alex").getLevel());
        // An empty cursor shows that the click was cancelled rather than picking the product up.
        assertTrue(server.getPlayerExact("Alex").getItemOnCursor().getType().isAir());
        // a shift click buys the bulk of 10, which 400 tokens do not pay
        say("click Alex 13 shift", 10);
        // A bulk of 10 at 100 each costs 1000, and 1000 - 400 = 600 still missing.
        assertTrue(shown("[Alex] Tokens » You need 600 more tokens."), "bulk: " + server.output());
        // an item product
        say("as Alex tokens shop items", 10);
        say("click Alex 11", 10);
        assertTrue(server.until(() -> shown("[Alex] Tokens » Bought Diamond for 100 tokens."), 200), "item: " + server.output());
        assertEquals(1, diamonds("Alex"));
        // The diamond also costs 100, so 400 - 100 = 300.
        assertEquals(300, plugin.tokens().balance(id("Alex")));

        say("as Alex tokens shop nope", 10);
        assertTrue(shown("[Alex] Tokens » There is no shop named nope."), server.output().toString());
        // Opening a shop for someone else needs a permission Alex lacks; from the console at 96 it
        // succeeds.
        say("as Alex tokens shop main Bob", 10);
        assertTrue(shown("[Alex] Tokens » You do not have permission."), server.output().toString());
        say("tokens shop Bob main", 10);
        assertTrue(shown("Tokens » Opened main for Bob.") && shown("[Bob] menu \"Token Shop\""), "for another: " + server.output());
        // The flag is changed in memory only and restored before the assertion, so a failing check
        // cannot leave the shop closed for later tests.
        plugin.getConfig().set("shop.enabled", false);
        say("as Alex tokens shop", 10);
        plugin.getConfig().set("shop.enabled", true);
        assertTrue(shown("[Alex] Tokens » The shop is closed."), server.output().toString());
    }

    @Test
    void rankIsConfirmedOnceThenLimited() {
        // 20000 covers VIP at 5,000 plus MVP at 15,000 exactly, which is why the balance ends at
        // 0.
        server.run("tokens give Bob 20000");
        say("tokens shop ranks Bob", 10);
        // VIP has confirm: true: the built-in confirm menu; cancel goes back without buying
        say("click Bob 11", 10);
        assertTrue(shown("[Bob] menu \"Confirm purchase\"") && shown("slot 11: LIME_CONCRETE x1 \"Buy\" | 1x VIP for 5,000 tokens"), "confirm: " + server.output());
        // Slot 15 of the confirm menu is cancel; the Ranks menu returns and no tokens are taken.
        say("click Bob 15", 10);
        assertTrue(shown("[Bob] menu \"Ranks\""), server.output().toString());
        assertEquals(20000, plugin.tokens().balance(id("Bob")));
        // The first click opens the confirm menu again and the second presses Buy in its slot 11.
        say("click Bob 11", 10);
        say("click Bob 11", 10);
        // the product runs "lp user Bob parent add vip": without LuckPerms the server knows no lp
        assertTrue(server.until(() -> shown("[Bob] Tokens » Bought VIP for 5,000 tokens."), 200), "bought: " + server.output());
        // The purchase's console command fails as unknown, yet the tokens are still charged.
        assertTrue(shown("Unknown command."), server.output().toString());
        // 20000 - 5000 = 15000.
        assertEquals(15000, plugin.tokens().balance(id("Bob")));
        say("click Bob 11", 10);
        // VIP can be bought once, so a third attempt hits the limit.
        assertTrue(shown("[Bob] Tokens » You reached the limit for this item."), "limit: " + server.output());

        // with dialogs on, the confirmation is a dialog
        plugin.visuals().config().set("dialogs.enabled", true);
        try {
            say("click Bob 15", 10);
            assertTrue(shown("[Bob] (dialog) Buy MVP?") && shown("1x for 15,000 tokens"), "dialog: " + server.output());
            // Button 1 of the dialog is the one that confirms here.
            say("dialog Bob 1", 10);
            assertTrue(server.until(() -> shown("[Bob] Tokens » Bought MVP for 15,000 tokens."), 200), "dialog yes: " + server.output());
            // 15000 - 15000 leaves 0.
            assertEquals(0, plugin.tokens().balance(id("Bob")));
        } finally {
            plugin.visuals().config().set("dialogs.enabled", false);
        }
    }

    @Test
    void openCommandsActionsAndAnvil() {
        // tshop is the command set by shop.open-command in start.
        say("as Cara tshop", 10);
        assertTrue(shown("[Cara] menu \"Token Shop\""), "shop.open-command: " + server.output());
        say("tshop", 10);
        // From the console there is no player to show a menu to.
        assertTrue(shown("Tokens » Only players can do this."), server.output().toString());
        say("as Cara fun", 10);
        assertTrue(shown("[Cara] Tokens » You do not have permission."), "open-permission: " + server.output());
        server.run("perm Cara fun.open");
        say("as Cara fun", 10);
        // Slots 10 of rich and poor collide; rich needs 1000 tokens and Cara has 0, so poor's DIRT
        // fills the slot.
        assertTrue(shown("[Cara] menu \"Fun\"") && shown("slot 10: DIRT"), "open command: " + server.output());

        // [buy(tokens)] stops the actions when the balance is short
        say("click Cara 12", 10);
        // With 0 tokens, buying at 50 is 50 short; the action bar check on the next line shows the
        // later actions were skipped.
        assertTrue(shown("[Cara] Tokens » You need 50 more tokens."), server.output().toString());
        assertFalse(shown("[Cara] (action bar)"));
        // 1050 lets Cara pay 50 and still hold the 1000 that rich's show-if asks for.
        server.run("tokens give Cara 1050");
        // The open menu redraws on the balance change, so GOLD_BLOCK appears without reopening.
        assertTrue(server.until(() -> shown("slot 10: GOLD_BLOCK"), 100), "show-if after the balance changed: " + server.output());
        say("click Cara 12", 10);
        assertTrue(server.until(() -> shown("[Cara] (action bar) Paid 50"), 100), server.output().toString());
        // 1050 - 50 = 1000, and the console action gave 2 diamonds.
        assertEquals(1000, plugin.tokens().balance(id("Cara")));
        assertEquals(2, diamonds("Cara"));
        say("click Cara 14", 10);
        // Without fun.vip the if block takes its else branch.
        assertTrue(shown("[Cara] vip no"), server.output().toString());
        server.run("perm Cara fun.vip");
        say("click Cara 14", 10);
        assertTrue(shown("[Cara] vip yes"), server.output().toString());
        // [server] asks the proxy on the BungeeCord channel to send the player on
        say("click Cara 16", 10);
        // The server action sends a plugin message carrying Connect and the target name.
        assertTrue(shown("[Cara] (plugin message BungeeCord) Connect lobby"), "job 47: " + server.output());

        // job 52: the anvil's result slot runs the input actions with what was typed
        say("as Cara findshop", 10);
        assertTrue(shown("[Cara] menu \"Find\""), server.output().toString());
        say("anvil Cara items", 10);
        // Slot 2 is the anvil's result slot; clicking it runs the input actions with the text
        // typed at 170.
        say("click Cara 2", 10);
        assertTrue(server.until(() -> shown("[Cara] menu \"Items\""), 100) && shown("[Cara] You typed items"), "anvil: " + server.output());
    }

    @Test
    void shopSigns() {
        // The sign's lines are split on |: [Tokens] marks a shop sign and the second line names
        // the shop.
        say("sign Op 2 64 2 [Tokens]|items", 10);
        assertTrue(shown("[Op] Tokens » Shop sign for items created."), server.output().toString());
        say("sign Op 3 64 3 [Tokens]|nope", 10);
        assertTrue(shown("[Op] Tokens » There is no shop named nope."), server.output().toString());
        say("sign Dan 4 64 4 [Tokens]|main", 10);
        assertTrue(shown("[Dan] Tokens » You do not have permission."), server.output().toString());
        // This staff permission lets Dan create signs without being an operator.
        server.run("perm Dan flaretokens.admin.signs");
        say("sign Dan 4 64 4 [Tokens]|main", 10);
        assertTrue(shown("[Dan] Tokens » Shop sign for main created."), "staff permission: " + server.output());

        // Using the sign Op placed opens its shop for a player without extra rights.
        say("use Dan 2 64 2", 10);
        assertTrue(shown("[Dan] menu \"Items\""), "job 48: " + server.output());
        // Eve has the use permission explicitly set to false, so the same sign refuses her.
        server.run("perm Eve flaretokens.signs.use false");
        say("use Eve 2 64 2", 10);
        assertTrue(shown("[Eve] Tokens » You do not have permission."), server.output().toString());
    }

    /**
     * Sums the amounts of every diamond stack, skipping empty slots, so split stacks still count.
     */
    private static int diamonds(String name) {
        return Arrays.stream(server.getPlayerExact(name).getInventory().getContents())
                .filter(i -> i != null && i.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum();
    }
}
