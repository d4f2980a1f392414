/*
 * Lets admins turn signs whose first line matches the configured header into shop signs, stops
 * other players from faking them, and opens the named shop when such a sign is right-clicked.
 * onWrite at HIGH validates the shop and rewrites all four lines from language templates. onFake
 * then runs at HIGHEST and blanks the first line of header or template signs written by
 * non-admins. onClick throttles clicks per player through lastClick, and onQuit drops that entry.
 */
package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Text;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 商店路牌：管理员创建、阻止伪造，右键点击打开对应商店。
 */
public final class ShopSigns implements Listener {

    private final FlareTokens plugin;
    /**
     * Holds the time of each player's last accepted sign click, in milliseconds.
     */
    private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();

    public ShopSigns(FlareTokens plugin) { this.plugin = plugin; }

    private boolean on() { return plugin.getConfig().getBoolean("signs.enabled", true); }
    /**
     * Trimmed here so it can be compared against colour-stripped, trimmed sign text.
     */
    private String header() { return plugin.getConfig().getString("signs.header", "[Tokens]").trim(); }

    private String line(String key, String shop) {
        // Fills {shop} and empties {prefix} in the raw language text before Text.legacy converts
        // it.
        return Text.legacy(plugin.lang().raw(key).replace("{shop}", shop).replace("{prefix}", ""));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onWrite(SignChangeEvent e) {
        // For players Showcase.in reports, a header sign is denied and cancelled, and any other
        // sign is left untouched. In both cases the method returns, so shop creation never runs
        // for them.
        if (on() && Showcase.in(e.getPlayer())) {
            String head = ChatColor.stripColor(e.getLine(0) == null ? "" : e.getLine(0)).trim();
            if (head.equalsIgnoreCase(header())) {
                Showcase.deny(e.getPlayer());
                e.setCancelled(true);
            }
            return;
        }
        if (!on()) return;
        String first = ChatColor.stripColor(e.getLine(0) == null ? "" : e.getLine(0)).trim();
        if (!first.equalsIgnoreCase(header())) return;
        if (!e.getPlayer().hasPermission("flaretokens.admin.signs") && !e.getPlayer().hasPermission("flaretokens.admin")) {
            plugin.lang().send(e.getPlayer(), "general.no-permission");
            // Clearing the header leaves a plain sign instead of cancelling the whole edit.
            e.setLine(0, "");
            return;
        }
        String shop = e.getLine(1) == null ? "" : ChatColor.stripColor(e.getLine(1)).trim();
        // Allows 1 to 32 letters, digits, underscores or hyphens, so "my shop" is rejected for its
        // space. An empty line instead falls back to shop.main-shop.
        if (!shop.isEmpty() && !shop.matches("[A-Za-z0-9_\\-]{1,32}")) {
            plugin.lang().send(e.getPlayer(), "signs.unknown-shop", "{shop}", shop);
            return;
        }
        if (shop.isEmpty()) shop = plugin.getConfig().getString("shop.main-shop", "main");
        // Accepts the shop if it is defined under its lower-cased name or under its name as typed.
        if (plugin.menus().def(shop.toLowerCase(Locale.ROOT)) == null && plugin.menus().def(shop) == null) {
            plugin.lang().send(e.getPlayer(), "signs.unknown-shop", "{shop}", shop);
            return;
        }
        e.setLine(0, line("signs.line-1", shop));
        e.setLine(1, line("signs.line-2", shop));
        e.setLine(2, line("signs.line-3", shop));
        e.setLine(3, line("signs.line-4", shop));
        plugin.lang().send(e.getPlayer(), "signs.created", "{shop}", shop);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFake(SignChangeEvent e) {
        if (!on() || e.getLine(0) == null) return;
        // Admins skip this check, so onWrite's rewritten lines stay in place.
        if (e.getPlayer().hasPermission("flaretokens.admin.signs") || e.getPlayer().hasPermission("flaretokens.admin")) return;
        String first = ChatColor.stripColor(e.getLine(0)).trim();
        String shop = e.getLine(1) == null ? "" : ChatColor.stripColor(e.getLine(1)).trim();
        if (!first.isEmpty() && (first.equalsIgnoreCase(header())
                || first.equalsIgnoreCase(ChatColor.stripColor(line("signs.line-1", shop)).trim()))) {
            e.setLine(0, "");
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(PlayerInteractEvent e) {
        // This handler does not set ignoreCancelled, so it also sees clicks already cancelled by
        // other listeners.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null || !on()) return;
        // This cheap check on the material name runs before fetching the block state.
        if (!e.getClickedBlock().getType().name().contains("SIGN")) return;
        BlockState state = e.getClickedBlock().getState();
        if (!(state instanceof Sign)) return;
        Sign sign = (Sign) state;
        // 只认本插件写入的路牌（含颜色码），避免仅按标题文字匹配的玩家路牌触发。
        String first = sign.getLine(0);
        String shop = ChatColor.stripColor(sign.getLine(1)).trim();
        if (first == null || shop.isEmpty() || first.indexOf(ChatColor.COLOR_CHAR) < 0
                || !ChatColor.stripColor(first).equals(ChatColor.stripColor(line("signs.line-1", shop)))) return;
        if (!shop.matches("[A-Za-z0-9_\\-]{1,32}")) return;
        // Cancelling first means clicks that the cooldown throttles still do not trigger the
        // sign's default interaction.
        e.setCancelled(true);
        long now = System.currentTimeMillis();
        Long last = lastClick.get(e.getPlayer().getUniqueId());
        // Clicks within 500 ms of the last accepted one are dropped. For example, clicks at 1000
        // and 1300 leave only the first accepted, and a click at 1600 passes.
        if (last != null && now - last < 500) return;
        lastClick.put(e.getPlayer().getUniqueId(), now);
        // The timestamp is already stored, so repeated no-permission messages are throttled too.
        if (!e.getPlayer().hasPermission("flaretokens.signs.use")) {
            plugin.lang().send(e.getPlayer(), "general.no-permission");
            return;
        }
        // The command runs as the player, with the shop name already limited to one token by the
        // pattern check.
        e.getPlayer().performCommand("flaretokens shop " + shop);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { lastClick.remove(e.getPlayer().getUniqueId()); }
}
