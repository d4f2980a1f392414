/*
 * Drives the settings hub and its sections through clicks and chat answers, and checks each change
 * twice: in the YAML file on disk through config, and in the running plugin. Setup starts the
 * server with the settings config and players Alex and Bob, and ops Alex. Before each test, hub
 * closes whatever Bob has open and reopens the 54-slot hub for Alex, so every click path starts
 * from the hub. Several tests switch a setting back after checking it, so the others see it as
 * before.
 */
package dev.ixdaren.flaretokens.menu;

import static dev.ixdaren.flaretokens.JobServer.say;
import static dev.ixdaren.flaretokens.JobServer.says;
import static dev.ixdaren.flaretokens.JobServer.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import standin.StandInServer;

/**
 * Jobs 59-65 and 67-71: the settings hub and its sections, driven by clicks and chat answers; each
 * change reaches its file and the running plugin.
 */
class SettingsJobsTest {

    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        server = JobServer.start(JobServer.withConfig("settings"), "Alex", "Bob");
        plugin = FlareTokens.get();
        server.run("op Alex");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void hub() {
        // Bob may still have a menu open from the previous test's checks.
        say("close Bob", 5);
        assertTrue(says("as Alex tokens settings", "[Alex] menu \"FlareTokens » Settings\" (54 slots)"), server.output().toString());
    }

    @Test
    void hubAndEconomy() {
        assertTrue(shown("slot 19: GOLD_INGOT x1 \"Economy\"") && shown("slot 34: WRITABLE_BOOK x1 \"Admin log\""), "job 59: " + server.output());
        // Slot 48 reloads, and the config in use holds 3 shops.
        assertTrue(says("click Alex 48", "[Alex] Tokens » Reloaded. 3 shops loaded."), server.output().toString());
        assertTrue(says("as Bob tokens settings", "[Bob] Tokens » You do not have permission."));
        // From the console the command is refused, because it needs a player.
        assertTrue(says("tokens settings", "Only players can do this."));

        // job 60: the max balance, asked in chat
        assertTrue(says("click Alex 19", "menu \"FlareTokens » Settings (Economy)\""));
        say("click Alex 20", 5);
        // -5 is refused, and the prompt has to be opened again.
        assertTrue(says("chat Alex -5", "[Alex] Tokens » -5 is not a valid amount."));
        say("click Alex 20", 5);
        // The answer is saved and the section is redrawn with its Max balance item.
        assertTrue(says("chat Alex 150", "[Alex] Tokens » Max balance is now 150.", "slot 20: IRON_BLOCK x1 \"Max balance\""), server.output().toString());
        assertEquals(150, config("config.yml").getLong("economy.max-balance"));
        // A give of 200 goes over the cap of 150, so Bob is told it is refused.
        assertTrue(says("tokens give Bob 200", "[Bob] Tokens » You cannot hold more than 150 tokens."), server.output().toString());
        say("click Alex 20", 5);
        // The answer 0 is accepted and reaches the live config at once.
        say("chat Alex 0", 5);
        assertEquals(0, plugin.getConfig().getLong("economy.max-balance"));
        // the boards are read every top.refresh-seconds; do now what that timer does
        plugin.tokens().flushEarned();
        // Earned amounts are flushed before the refresh so the daily board has entries to show.
        plugin.tokens().refreshTop(true);
        assertTrue(server.until(() -> !plugin.tokens().top("daily").isEmpty(), 200));
        // Slot 32 opens the economy check, which lists Bob first.
        assertTrue(says("click Alex 32", "menu \"FlareTokens » Economy check\"", "\"#1 Bob\""), "board: " + server.output());
        assertTrue(says("click Alex 49", "menu \"FlareTokens » Settings (Economy)\""), "back: " + server.output());
    }

    @Test
    void paymentsShopsAndPlayerAccess() {
        // job 61: payments off, then on
        say("click Alex 20", 5);
        // Slot 20 of the hub, then slot 20 of its section, opens Payments, where slot 19 toggles
        // the enabled flag.
        assertTrue(says("click Alex 20", "[Alex] menu \"Payments\""));
        assertTrue(says("click Alex 19", "[Alex] Tokens » Payments · Enabled is now Off."));
        assertFalse(config("config.yml").getBoolean("pay.enabled"));
        assertTrue(says("as Bob tokens pay Alex 1", "[Bob] Tokens » Payments are turned off."));
        // Switched back on so that later payments work.
        say("click Alex 19", 5);
        assertTrue(plugin.getConfig().getBoolean("pay.enabled"));

        // job 62: the shops switch and the main shop
        say("click Alex 49", 5);
        // Two backs return to the hub, where slot 21 opens the shops section.
        say("click Alex 49", 5);
        assertTrue(says("click Alex 21", "menu \"FlareTokens » Settings (Shops)\""));
        assertTrue(says("click Alex 20", "[Alex] Tokens » Shops is now Off."));
        assertTrue(says("as Bob tokens shop", "[Bob] Tokens » The shop is closed."));
        say("click Alex 20", 5);
        say("click Alex 21", 5);
        // The main-shop answer has to name a loaded shop.
        assertTrue(says("chat Alex nosuch", "[Alex] Tokens » There is no shop named nosuch."));
        say("click Alex 21", 5);
        assertTrue(says("chat Alex ranks", "[Alex] Tokens » Main shop is now ranks."));
        assertEquals("ranks", config("config.yml").getString("shop.main-shop"));
        // Bob's plain shop command now opens the ranks shop.
        assertTrue(says("as Bob tokens shop", "[Bob] menu \"Ranks\""), server.output().toString());
        say("close Bob", 5);
        // The main shop is set back to main for the other tests.
        say("click Alex 21", 5);
        say("chat Alex main", 5);

        // job 65: the payments gate of player access
        say("click Alex 49", 5);
        say("click Alex 25", 5);
        assertTrue(says("click Alex 21", "[Alex] menu \"FlareTokens » Player access\""));
        // Slot 15 in player access flips the pay gate: the file then holds false and Bob loses the
        // pay command.
        say("click Alex 15", 5);
        assertFalse(config("config.yml").getBoolean("player-access.pay"));
        assertTrue(says("as Bob tokens pay Alex 1", "[Bob] Tokens » You do not have permission."));
        // Flipped back on afterwards.
        say("click Alex 15", 5);
        assertTrue(plugin.getConfig().getBoolean("player-access.pay"));
    }

    @Test
    void rewardsAndEvents() throws Exception {
        // job 63: quests (quests.yml) and drops (drops.yml) switched on from the menu
        say("click Alex 23", 5);
        assertTrue(says("click Alex 20", "[Alex] menu \"Quests\""));
        // This section writes quests.yml rather than config.yml, and it also turns the live quests
        // module on.
        assertTrue(says("click Alex 20", "[Alex] Tokens » Quests · Enabled is now On."));
        assertTrue(config("quests.yml").getBoolean("enabled") && plugin.quests().enabled());
        // Bob can now open quests, which lists Zombie Hunter.
        assertTrue(says("as Bob tokens quests", "[Bob] menu \"Quests\"", "\"Zombie Hunter\""), server.output().toString());
        say("close Bob", 5);
        say("click Alex 49", 5);
        say("click Alex 30", 5);
        // The drops switch lives in drops.yml.
        assertTrue(says("click Alex 20", "Drops · Enabled is now On."), server.output().toString());
        assertTrue(config("drops.yml").getBoolean("enabled") && plugin.drops().enabled());

        // job 64: bounties on, and a code made in the codes menu
        say("click Alex 49", 5);
        say("click Alex 49", 5);
        // The clicks on 24 and then 21 reach the bounties page, where slot 19 switches bounties
        // on.
        say("click Alex 24", 5);
        say("click Alex 21", 5);
        assertTrue(says("click Alex 19", "[Alex] Tokens » Bounties · Enabled is now On."));
        assertTrue(plugin.social().bountiesOn());
        say("click Alex 49", 5);
        assertTrue(says("click Alex 24", "[Alex] menu \"FlareTokens » Settings (Codes)\""));
        say("click Alex 19", 5);
        // A code without an amount gets the usage line; "SPRING 50" creates it, and it shows as
        // paper in slot 19.
        assertTrue(says("chat Alex SPRING", "[Alex] Tokens » Usage: /tokens code create"));
        say("click Alex 19", 5);
        assertTrue(says("chat Alex SPRING 50", "[Alex] Tokens » Created code SPRING: 50 tokens", "slot 19: PAPER x1 \"SPRING\""), server.output().toString());
        // Bob redeeming the code gets the 50.
        assertTrue(says("as Bob tokens redeem SPRING", "[Bob] Tokens » Code SPRING redeemed: +50 tokens."));

        // a new streak milestone on a day that has one opens that day and keeps it
        say("as Alex tokens settings", 5);
        say("click Alex 23", 5);
        say("click Alex 21", 5);
        say("click Alex 24", 5);
        say("click Alex 23", 5);
        // Answering 7 opens the Day 7 page, and day 7's broadcast flag is on in the live config
        // afterwards.
        assertTrue(says("chat Alex 7", "[Alex] menu \"FlareTokens » Settings (Day 7)\""), server.output().toString());
        assertTrue(plugin.getConfig().getBoolean("daily.milestones.7.broadcast"));

        // a hand-written day without a toast key gets one when its toast is switched on
        File cfg = new File(plugin.getDataFolder(), "config.yml");
        // String.replace inserts a day 14 entry with only broadcast: true after every line equal
        // to that six-space toast-text line, so the result depends on that exact indentation.
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath())
                .replace("      toast-text: \"\"\n", "      toast-text: \"\"\n    \"14\":\n      broadcast: true\n"));
        // The reload makes the plugin read the hand-edited file.
        say("tokens reload", 5);
        say("as Alex tokens settings", 5);
        say("click Alex 23", 5);
        say("click Alex 21", 5);
        say("click Alex 24", 5);
        say("click Alex 22", 5);
        // The second click on slot 22 switches the toast on, and the key missing from the
        // hand-written day is written as true.
        assertTrue(says("click Alex 22", "[Alex] Tokens » Toast is now On."), server.output().toString());
        assertTrue(config("config.yml").getBoolean("daily.milestones.14.toast"));
    }

    @Test
    void visualsLookSoundsPackAndSystem() throws Exception {
        // job 67: toasts on (visuals.yml), a milestone shows one
        say("click Alex 28", 5);
        say("click Alex 21", 5);
        // The toasts switch is stored in visuals.yml.
        assertTrue(says("click Alex 20", "[Alex] Tokens » Toasts · Enabled is now On."));
        assertTrue(config("visuals.yml").getBoolean("toasts.enabled"));
        // Bob is set to 0 first so that the give of 1000 lands on exactly 1,000, which the toast
        // shows with a thousands separator.
        server.run("tokens set Bob 0 -s");
        assertTrue(says("tokens give Bob 1000", "[Bob] (toast) You have 1,000 tokens"), server.output().toString());

        // job 68: the currency name
        say("click Alex 49", 5);
        say("click Alex 49", 5);
        say("click Alex 29", 5);
        say("click Alex 21", 5);
        // The new name appears both as the message prefix and as the unit: "Gems » You received 5
        // Gems."
        assertTrue(says("chat Alex Gems", "Currency name is now Gems."));
        assertEquals("Gems", config("config.yml").getString("currency.name"));
        assertTrue(says("tokens give Bob 5", "[Bob] Gems » You received 5 Gems."), server.output().toString());
        // A right click on the same slot brings back the default Tokens wording.
        say("click Alex 21 right", 5);
        assertTrue(says("tokens give Bob 5", "[Bob] Tokens » You received 5 tokens."));

        // job 69: a receive sound picked from the list, and the master switch
        say("click Alex 49", 5);
        say("click Alex 30", 5);
        say("click Alex 19", 5);
        // Slot 13 opens a paged list of suggested sounds, and right-clicking an entry sets the
        // receive sound to its enum name.
        assertTrue(says("click Alex 13", "menu \"FlareTokens » Receive sound Suggested (1/2)\"", "slot 10: NOTE_BLOCK x1 \"Experience orb pickup\""), server.output().toString());
        assertTrue(says("click Alex 10 right", "[Alex] Tokens » Receive is now ENTITY_EXPERIENCE_ORB_PICKUP."));
        // The sound is played under its namespaced key, entity.experience.orb.pickup.
        assertTrue(says("tokens give Bob 5", "[Bob] (sound) entity.experience.orb.pickup"), server.output().toString());
        // Slot 31 is the master switch: while it is off, a give plays no sound at all for Bob.
        assertTrue(says("click Alex 31", "[Alex] Tokens » Sounds is now Off."));
        say("tokens give Bob 5", 5);
        assertFalse(shown("[Bob] (sound)"), server.output().toString());

        // job 70: menu skins on and off
        say("click Alex 49", 5);
        say("click Alex 32", 5);
        assertTrue(says("click Alex 21", "[Alex] Tokens » Menu skins is now On."));
        // Checked both in the file and in SkinGate; the second click turns skins off again.
        assertTrue(config("config.yml").getBoolean("menu-skins.enabled") && SkinGate.enabled());
        say("click Alex 21", 5);
        assertFalse(SkinGate.enabled());

        // job 71: the admin log off; a migrate typed in chat
        say("click Alex 49", 5);
        say("click Alex 33", 5);
        assertTrue(says("click Alex 23", "[Alex] Tokens » Admin log is now Off."));
        // The log is read with adminLog(0, 500), blocking on its future, before and after a give,
        // and its size must not change while the log is off.
        int before = plugin.tokens().adminLog(0, 500).join().size();
        assertTrue(says("tokens give Bob 3", "Gave 3 tokens to Bob"));
        assertEquals(before, plugin.tokens().adminLog(0, 500).join().size(), "nothing logged while off");
        // The log is switched back on, then slot 29 asks for a migrate target, and foo is refused
        // with the usage line.
        say("click Alex 23", 5);
        say("click Alex 29", 5);
        assertTrue(says("chat Alex foo", "[Alex] Tokens » Usage: /flaretokens migrate <yaml|sqlite|mysql>"));
    }

    private static YamlConfiguration config(String file) {
        // Reads the file fresh from disk on each call, so a test sees what was written rather than
        // the in-memory config.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), file));
    }
}
