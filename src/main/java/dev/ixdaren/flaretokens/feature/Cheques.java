package dev.ixdaren.flaretokens.feature;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.ItemSpec;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Ver;
import dev.ixdaren.flaretokens.visual.Tooltips;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Physical cheque items, a player holds one as a normal item and redeems it by right clicking while it
 * is in the main hand. Just carrying one does nothing.
 *
 * <p>1.14+ stores the amount in the item PDC, below that it goes into a hidden lore line. Reading falls
 * back to the lore line when no PDC amount is found.
 */
public final class Cheques implements Listener {

    /**
     * A run of colour codes that renders as nothing. The lore line is this marker plus each digit
     * behind a colour char, so 250 becomes MARK + "§2§5§0" and stays invisible.
     */
    private static final String MARK = ChatColor.DARK_BLUE.toString()
            + ChatColor.DARK_AQUA + ChatColor.DARK_AQUA + ChatColor.GRAY + ChatColor.RESET;

    private final FlareTokens plugin;
    /** The signing secret of the open storage; null makes unsigned cheques. */
    private volatile String secret;

    public Cheques(FlareTokens plugin) { this.plugin = plugin; }

    public void secret(String secret) { this.secret = secret; }

    /** The HMAC of a cheque's id and amount under the secret; null without one. */
    private String signature(String id, long amount) {
        String key = secret;
        if (key == null) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal((id + ":" + amount).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Builds a cheque worth {@code amount}, tagged so only FlareTokens cheques redeem. */
    public ItemStack create(Player player, long amount) {
        ItemSpec spec = ItemSpec.of(plugin.getConfig().getConfigurationSection("cheque.item"), "config.yml > cheque.item");
        String value = String.valueOf(amount);

        // The tooltip style is built for the player the cheque is for; the earlier viewer is put back.
        Player tipBefore = Tooltips.viewer(player);
        ItemStack item;
        try {
            item = spec.build(text -> Placeholders.apply(text, player,
                    "{amount}", value,
                    "{amount_formatted}", Num.shortFormat(amount),
                    "{amount_commas}", Num.commas(amount)));
        } finally {
            Tooltips.viewer(tipBefore);
        }
        // A new cheque is always a single item. The value of a stack is the per item amount times
        // the count.
        item.setAmount(1);

        ItemMeta meta = item.getItemMeta();
        // Without meta the item carries no amount, so read returns 0 and it never redeems.
        if (meta == null) return item;

        if (Ver.atLeast(14)) {
            ChequeData.write(plugin, meta, amount);
            String id = UUID.randomUUID().toString(), sig = signature(id, amount);
            if (sig != null) ChequeData.sign(plugin, meta, id, sig);
        } else {
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            StringBuilder hidden = new StringBuilder(MARK);
            for (char c : value.toCharArray()) hidden.append(ChatColor.COLOR_CHAR).append(c);
            lore.add(hidden.toString());
            meta.setLore(lore);
        }

        item.setItemMeta(meta);
        return item;
    }

    /** @return the cheque amount, 0 when the item is not one. */
    public long read(ItemStack item) {
        if (item == null) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;

        if (Ver.atLeast(14)) {
            long fromPdc = ChequeData.read(plugin, meta);
            // A PDC amount of 0 falls through to the lore, so items that carry only the hidden
            // line still redeem on 1.14+.
            if (fromPdc > 0) return fromPdc;
        }

        if (meta.hasLore()) {
            for (String line : meta.getLore()) {
                if (!line.startsWith(MARK)) continue;
                // Stripping the colour chars leaves the digits. Only the first marked line is
                // read, and unparsable digits give 0.
                String digits = line.substring(MARK.length()).replace(String.valueOf(ChatColor.COLOR_CHAR), "");
                try { return Long.parseLong(digits); }
                catch (final NumberFormatException e) { return 0; }
            }
        }
        return 0;
    }

    // Redeem on right click. Off hand interactions still fire, so those are ignored or a cheque in both
    // hands would redeem twice.
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        if (!Compat.isMainHand(event)) return;

        Player player = event.getPlayer();
        ItemStack held = Compat.hand(player);
        long each = read(held);
        if (each <= 0) return;

        // Cancelled before the permission checks, so a cheque is never used as a normal item even
        // when redeeming is refused.
        event.setCancelled(true);
        if (!player.hasPermission("flaretokens.redeem") && !player.hasPermission("flaretokens.withdraw")) {
            plugin.lang().send(player, "general.no-permission");
            return;
        }
        if (isCreative(player) && !player.hasPermission("flaretokens.redeem.creative")) {
            plugin.lang().send(player, "withdraw.creative");
            return;
        }

        UUID id = player.getUniqueId();
        // Balance not loaded yet. The click does nothing, and the event stays cancelled.
        if (!plugin.tokens().isLoaded(id)) return;

        // A signed cheque pays only with a matching signature, and only once: its id is claimed for
        // good, so a copy of the item pays nothing. It leaves the hand before the claim, alone; a
        // refused give hands back a new cheque of that value.
        String[] signed = Ver.atLeast(14) ? ChequeData.signature(plugin, held.getItemMeta()) : null;
        if (signed != null) {
            if (!signed[1].equals(signature(signed[0], each))) {
                plugin.lang().send(player, "withdraw.invalid");
                return;
            }
            ItemStack one = held.clone();
            one.setAmount(1);
            take(player, held, 1);
            plugin.tokens().claim(id, "chq-" + signed[0]).whenComplete((first, error) -> {
                if (error != null) player.getInventory().addItem(one);
                else if (!first) plugin.lang().send(player, "withdraw.invalid");
                else if (!pay(player, each)) player.getInventory().addItem(create(player, each));
            });
            return;
        }

        // shift cashes in the whole stack, a plain click redeems one, the rest stays in hand
        int count = player.isSneaking() ? held.getAmount() : 1;
        long total = each * count;
        // count is at least 1, so the division is defined. Example: 2^62 per item times 4 wraps to
        // 0 and fails this check.
        if (total / count != each) return; // overflow, never pay out a wrapped amount

        // the item is only taken once the give has gone through
        if (pay(player, total)) take(player, held, count);
    }

    // take the redeemed items out of the hand
    private static void take(Player player, ItemStack held, int count) {
        if (held.getAmount() <= count) Compat.setHand(player, null);
        else {
            held.setAmount(held.getAmount() - count);
            Compat.setHand(player, held);
        }
    }

    /** Gives the redeemed amount and tells the player; false when the give did not go through. */
    private boolean pay(Player player, long total) {
        if (plugin.tokens().give(player.getUniqueId(), player.getName(), total, "cheque").getNow(-1L) < 0) return false;
        plugin.lang().send(player, "withdraw.redeemed",
                "{amount}", String.valueOf(total),
                "{amount_commas}", Num.commas(total),
                "{amount_formatted}", Num.shortFormat(total));
        Actions.sound(player, "sounds.redeem");
        return true;
    }

    private static boolean isCreative(Player player) {
        // compared by name rather than by the GameMode constant
        return String.valueOf(player.getGameMode()).equals("CREATIVE");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Cheques that are block items can never be placed.
        if (read(event.getItemInHand()) > 0) event.setCancelled(true);
    }

}
