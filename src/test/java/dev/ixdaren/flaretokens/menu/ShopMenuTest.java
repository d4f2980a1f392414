package dev.ixdaren.flaretokens.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixdaren.flaretokens.FlareTokens;
import standin.Main;
import standin.StandInServer;

/** A player opens the shop menu and clicks a product: MenuListener hands the click to the session, which buys it. */
class ShopMenuTest {

    @Test
    void clickOnAProductBuysIt(@TempDir File dir) {
        StandInServer server = Main.startInProcess(dir, true);
        try {
            FlareTokens plugin = FlareTokens.get();
            server.run("join Alex");
            UUID alex = server.getPlayerExact("Alex").getUniqueId();
            assertTrue(server.until(() -> plugin.tokens().isLoaded(alex), 200), "Alex's account did not load");
            server.run("tokens give Alex 500");
            assertTrue(server.until(() -> plugin.tokens().balance(alex) == 500, 200));

            server.output().clear();
            server.run("as Alex tokens shop");
            assertTrue(server.until(() -> printed(server, "[Alex] menu \"Token Shop\""), 200), "shop: " + server.output());
            assertTrue(printed(server, "[Alex]   slot 13: EXPERIENCE_BOTTLE"), "product: " + server.output());

            // the product in slot 13 costs 100 tokens; the click is cancelled, so nothing reaches the cursor
            server.output().clear();
            server.run("click Alex 13");
            assertTrue(server.until(() -> printed(server, "[Alex] Tokens » Bought 5 levels for 100 tokens."), 200), "click: " + server.output());
            assertEquals(400, plugin.tokens().balance(alex));
            assertTrue(server.getPlayerExact("Alex").getItemOnCursor().getType().isAir());
        } finally {
            server.stop();
        }
    }

    private static boolean printed(StandInServer server, String start) {
        return server.output().stream().anyMatch(l -> l.startsWith(start));
    }
}
