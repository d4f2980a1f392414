/*
 * Turns plugin events into Discord embed posts. sale, booster and purchase each check their own
 * config switch, then hand a lang key and placeholder/value pairs to send. send checks the
 * configured address, builds the JSON body and queues a post on the single background worker. post
 * runs on that worker and shares quietUntil with later posts, so one 429 drops every post that
 * starts in the next ten seconds. Values go through plain and then escape before they are
 * inserted, and the finished text is JSON-quoted last.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Text;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Optional Discord embed notifications for the sale, booster and purchase events.
 *
 * <p>Single daemon worker with a small BOUNDED queue: at most one notification is in flight and a brief burst queues,
 * anything beyond is dropped, so a misbehaving server can never grow an unbounded backlog or spawn threads. The webhook
 * URL is CONFIDENTIAL (anyone holding it can post to the channel): it is only accepted when it is a discord.com webhook
 * address and is NEVER written to any log, and the embed carries only the broadcast text with mentions suppressed.
 * Each send resolves the lang text, colour-strips it, fills in the placeholder values and enqueues the JSON body.
 */
public final class DiscordWebhook {

    /**
     * Applied with matches, so the whole string must fit. That means https, an optional canary or
     * ptb subdomain, discord.com or discordapp.com, an optional api version, a numeric id, a token
     * of letters, digits, underscores or dashes, and at most a numeric thread_id query. A trailing
     * slash or any other query makes url() return null.
     */
    private static final Pattern URL_OK = Pattern.compile(
            "https://(?:(?:canary|ptb)\\.)?discord(?:app)?\\.com/api/(?:v\\d+/)?webhooks/\\d+/[A-Za-z0-9_\\-]+(?:\\?thread_id=\\d+)?");

    private final FlareTokens plugin;
    // 1 worker + a 20-slot queue, DISCARDING extras: a misbehaving server can queue at most 20 messages and never spawn
    // more than one thread. (newSingleThreadExecutor is an unbounded queue, so it must be bounded explicitly here.)
    private final ExecutorService sender = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(20),
            r -> { Thread t = new Thread(r, "FlareTokens-Discord"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Never reset, so the invalid-address warning is logged at most once per instance, however
     * often send re-checks the address.
     */
    private volatile boolean warnedUrl;
    /**
     * Epoch millis before which post drops payloads. It stays 0 until a 429 arrives and is only
     * touched on the worker thread.
     */
    private volatile long quietUntil;

    public DiscordWebhook(final FlareTokens plugin) {
        this.plugin = plugin;
    }

    /** The configured webhook URL, or null when webhooks are off or the address is not a Discord webhook. */
    private String url() {
        // Config is re-read on every send, so changing discord.enabled or the address takes effect
        // without rebuilding this object.
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return null;
        String u = plugin.getConfig().getString("discord.webhook-url", "");
        if (u == null) u = "";
        u = u.trim();
        if (u.isEmpty()) return null;
        if (!URL_OK.matcher(u).matches()) {
            if (!warnedUrl) {
                plugin.getLogger().warning("discord.webhook-url is not a Discord webhook address (https://discord.com/api/webhooks/...).");
            }
            warnedUrl = true;
            return null;
        }
        return u;
    }

    public void sale(final int percent, final String time, final String shop) {
        if (plugin.getConfig().getBoolean("discord.sale", true)) {
            // A null or "*" shop selects the generic discord.sale key, and any other shop selects
            // discord.sale-shop. {shop} is filled with the empty string when shop is null.
            send(shop != null && !shop.equals("*") ? "discord.sale-shop" : "discord.sale",
                    "{percent}", String.valueOf(percent), "{time}", time, "{shop}", shop == null ? "" : shop);
        }
    }

    public void booster(final String multiplier, final String time) {
        if (plugin.getConfig().getBoolean("discord.booster", true)) {
            send("discord.booster", "{multiplier}", multiplier, "{time}", time);
        }
    }

    public void purchase(final String player, final String product, final long price) {
        long min = plugin.getConfig().getLong("discord.purchase-min", 0L);
        // The default of 0 turns purchase posts off. With purchase-min 1000, a price of 1000 posts
        // and 999 does not.
        if (min > 0 && price >= min) {
            send("discord.purchase", "{player}", player, "{product}", product, "{price}", Num.commas(price));
        }
    }

    /** Resolves, colour-strips, fills and enqueues one embed. {prefix} is removed from the lang text, then each
     *  placeholder is replaced with its colour-stripped, markdown-escaped value. */
    private void send(final String langKey, final String... pairs) {
        String url = url();
        if (url == null) return;
        String text = plugin.lang().raw(langKey);
        if (text == null || text.trim().isEmpty()) return; // "" opts this event out
        // The template is colour-stripped but not markdown-escaped; only substituted values are
        // escaped.
        text = plain(text.replace("{prefix}", ""));
        // Pairs are read as key then value. A trailing key with no value fails the i + 1 bound and
        // is skipped.
        for (int i = 0; i + 1 < pairs.length; i += 2) text = text.replace(pairs[i], escape(plain(pairs[i + 1])));
        // An empty parse list in allowed_mentions tells Discord not to ping anyone, on top of the
        // @ breaking done in plain.
        String json = "{\"username\":" + quote(plugin.getConfig().getString("discord.username", "FlareTokens"))
                + ",\"allowed_mentions\":{\"parse\":[]},\"embeds\":[{\"description\":" + quote(text)
                + ",\"color\":" + color() + "}]}";
        // The lambda captures the finished url and json, so the worker posts exactly what was
        // built here. When 20 tasks are already queued, DiscardPolicy drops this one silently.
        try { sender.execute(() -> post(url, json)); } catch (RejectedExecutionException ignored) { }
    }

    /** POSTs the prebuilt payload. The webhook URL is NEVER emitted to any log (it is a secret). */
    private void post(final String url, final String json) {
        // Checked before connecting, so during a backoff any queued posts are dropped without
        // network calls.
        if (System.currentTimeMillis() < quietUntil) return;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            // These timeouts cap how long the one worker thread can block, which in turn caps how
            // long later messages wait in the queue.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "FlareTokens/" + plugin.getDescription().getVersion());
            try (OutputStream os = c.getOutputStream()) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
            // 4xx and 5xx statuses come back as a code here instead of an exception, so the
            // branches below handle them.
            int code = c.getResponseCode();
            if (code == 429) {
                quietUntil = System.currentTimeMillis() + 10_000L; // honour rate-limit backoff, drop until it clears
            } else if (code == 401 || code == 404) {
                plugin.getLogger().warning("Discord refused the webhook (" + code + "): it was deleted or the address is wrong.");
            }
            // drain then close so the connection can be reused
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                // The error stream can be null when the response has no body, hence the check.
                if (in != null) { while (in.read() >= 0) { /* drain */ } }
            }
        } catch (final Exception e) {
            // Never log the URL (secret) or the body: class name only.
            plugin.getLogger().fine("Discord webhook: " + e.getClass().getSimpleName());
        } finally {
            // Runs whether the post succeeded or threw.
            if (c != null) c.disconnect();
        }
    }

    public void shutdown() {
        sender.shutdown();
    }

    /** discord.color hex (#B57BFF) as the decimal the embed needs; brand purple when unparseable. */
    private int color() {
        String c = plugin.getConfig().getString("discord.color", "#B57BFF");
        // Removes '#', parses the rest as base 16, then keeps the low 24 bits. "#FF0000" gives
        // 16711680, and "12345678" is masked to 0x345678. Null or non-hex text throws, and the
        // catch returns the default.
        try { return Integer.parseInt(c.trim().replace("#", ""), 16) & 0xFFFFFF; }
        catch (Exception ignored) { return 0xB57BFF; }
    }

    /** Placeholder value: null-safe, colour codes rendered then stripped, mention broken so it cannot ping. */
    static String plain(final String s) {
        if (s == null) return "";
        // Text.legacy runs first so that stripColor removes the colour codes it produces. A null
        // from stripColor becomes the empty string.
        String t = ChatColor.stripColor(Text.legacy(s));
        // A zero-width space after every @ means the text no longer reads as a mention.
        return t == null ? "" : t.replace("@", "@\u200B");
    }

    /** Escapes Discord markdown in a substituted value (the template is trusted) so a value can never spoil the embed. */
    static String escape(final String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (char ch : s.toCharArray()) {
            // Backslash, asterisk, underscore, tilde, backtick, pipe and greater-than each get a
            // backslash in front, so a_b becomes a\_b. s must be non-null, which plain ensures
            // within send.
            if ("\\*_~`|>".indexOf(ch) >= 0) sb.append('\\');
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Minimal JSON string encoder: quotes/escapes both the configurable username and the final message text. */
    static String quote(final String s) {
        StringBuilder o = new StringBuilder("\"");
        for (char ch : (s == null ? "" : s).toCharArray()) {
            switch (ch) {
                case '"' -> o.append("\\\"");
                case '\\' -> o.append("\\\\");
                case '\n' -> o.append("\\n");
                case '\r' -> {}
                case '\t' -> o.append("\\t");
                default -> {
                    if (ch < 0x20) o.append(String.format("\\u%04x", (int) ch));
                    else o.append(ch);
                }
            }
        }
        return o.append('"').toString();
    }
}
