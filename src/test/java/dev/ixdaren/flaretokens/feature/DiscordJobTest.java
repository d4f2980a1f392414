package dev.ixdaren.flaretokens.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.ixdaren.flaretokens.JobServer;
import standin.Main;
import standin.StandInServer;

/**
 * Job 101: Discord posts. No test reaches Discord: a webhook address that is not Discord's is refused
 * (warned about once, nothing sent), and the embed text is built as the post would carry it.
 */
class DiscordJobTest {

    @Test
    void refusesOtherAddressesAndBuildsSafeText() throws Exception {
        StandInServer server = Main.startInProcess(JobServer.withConfig("discord-job",
                "discord:\n  enabled: false\n  webhook-url: \"\"", "discord:\n  enabled: true\n  webhook-url: \"http://127.0.0.1:9/api/webhooks/1/abc\""), true);
        try {
            server.run("tokens sale 20 1h");
            server.run("tokens booster 2 10m");
            assertEquals(1, server.output().stream().filter(l -> l.contains("discord.webhook-url is not a Discord webhook address")).count(),
                    server.output().toString());
        } finally {
            server.stop();
        }
        // a value can neither ping nor spoil the embed; the text is JSON-quoted
        assertEquals("\"Bob\\\\*x\\\\* @\u200Beveryone\\n\\\"q\\\"\"", DiscordWebhook.quote(
                DiscordWebhook.escape(DiscordWebhook.plain("&cBob*x* @everyone")) + "\n\"q\""));
        assertTrue(DiscordWebhook.plain(null).isEmpty());
    }
}
