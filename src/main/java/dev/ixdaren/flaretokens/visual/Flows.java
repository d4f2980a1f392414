/*
 * Turns the dialogs.<name> sections of the visuals config into a Dialogs.Spec and opens it through
 * show. Every shown string passes through visuals.text with the same token pairs. show closes any
 * menu that is not the player's own inventory, and runs the answer callbacks through Sched.run
 * only while the player is still online. pay checks the balance against pay.min-amount, chooses
 * between a slider and a text box, and turns the answer into a flaretokens pay command. confirm
 * ignores the answer's contents and just runs the given Runnable.
 */
package dev.ixdaren.flaretokens.visual;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.modern.Dialogs;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * <p>
 * Dialog windows for paying tokens and for yes/no confirmations.
 * Their wording comes from the {@code dialogs.<name>} sections of the visuals config.
 * </p>
 * <p>
 * Opening a dialog closes any open menu first. If the dialog cannot be opened, a warning is logged.
 * </p>
 */
public final class Flows {

	private final FlareTokens plugin;
	private final Visuals visuals;

	Flows(FlareTokens plugin, Visuals visuals) {
		this.plugin = plugin;
		this.visuals = visuals;
	}

	/**
	 * Never returns null: a missing section is created empty, so every getter below falls back to
	 * its default value.
	 */
	private ConfigurationSection c(String which) {
		ConfigurationSection s = visuals.config().getConfigurationSection("dialogs." + which);
		return s == null ? visuals.config().createSection("dialogs." + which) : s;
	}

	/**
	 * Runs each raw line through visuals.text with the same pairs and keeps their order; an empty
	 * list gives an empty list.
	 */
	private List<String> lines (List<String> raw, Player p, String[] pairs) {
		List<String> out = new ArrayList<>();
		for (String l : raw) out.add(visuals.text(l, p, pairs));
		return out;
	}

	/**
	 * <p>
	 * Open the pay dialog with a player box and an amount.
	 * The amount is a slider from the minimum up to the balance (or {@code slider-max}) when
	 * {@code amount-input} is {@code slider}, or {@code auto} and the maximum is within {@code slider-limit};
	 * otherwise a text box is used.
	 * A missing player or amount re-opens the dialog.
	 * </p>
	 *
	 * @param p player who sends
	 * @param target who to send tokens to, or {@code null} to ask for it
	 * @return false if the pay dialog is not available, true otherwise (also when the balance is too low)
	 */
	public boolean pay (Player p, String target) {
		if (!visuals.dialog("pay")) return false;
		ConfigurationSection box = c("pay");
		long balance = plugin.tokens().balance(p.getUniqueId());
		// The minimum is raised to at least 1, so a zero or negative pay.min-amount acts as 1; a
		// balance of 0 then always gets the pay-none message.
		long need = Math.max(1, plugin.getConfig().getLong("pay.min-amount", 1));
		if (balance < need) {
			plugin.lang().send(p, "visuals.pay-none", "{min}", Num.commas(need));
			return true;
		}
		long min = Math.max(1, plugin.getConfig().getLong("pay.min-amount", 1));
		String[] pairs = {"{balance}", Num.commas(balance), "{min}", Num.commas(min), "{target}", target == null ? "" : target};
		Dialogs.Spec s = new Dialogs.Spec();
		s.title = visuals.text(box.getString("title", "&#FFC83D&lPay tokens"), p, pairs);
		s.body = lines(box.getStringList("body"), p, pairs);
		// Width is clamped to 100..1024, so 50 becomes 100 and 2000 becomes 1024.
		s.width = Math.max(100, Math.min(1024, box.getInt("width", 240)));
		s.textKey = "player";
		s.textLabel = visuals.text(box.getString("player-label", "&#D9B8FFPlayer"), p, pairs);
		s.textInitial = target == null ? "" : target;
		s.amountKey = "amount";
		s.amountLabel = visuals.text(box.getString("amount-label", "&#FFC83DAmount"), p, pairs);
		String maxRaw = box.getString("slider-max", "balance");
		// Example: balance 500 with slider-max 1000 gives 500, and with 200 gives 200; a parsed
		// value below 1 is raised to 1 before the cap.
		long max = "balance".equalsIgnoreCase(maxRaw) ? balance : Math.min(balance, Math.max(1, Num.parse(maxRaw)));
		String input = box.getString("amount-input", "auto").toLowerCase(Locale.ROOT);
		long limit = Math.max(2, box.getLong("slider-limit", 100000));
		// A slider needs max above min, so a balance equal to the minimum gets a text box even
		// when amount-input is slider. With auto, a balance-based max of 250000 against the
		// default limit of 100000 also gives a text box.
		s.slider = max > min && (input.equals("slider") || (input.equals("auto") && max <= limit));
		if (s.slider) {
			s.sliderMin = min;
			s.sliderMax = max;
			s.sliderStep = Math.max(1, box.getLong("slider-step", 1));
			long start = Num.parse(box.getString("start-amount", "10%").replace("%", ""));
			// A percent start is clamped to 0..100 and taken of max, then raised to min: max 500
			// with 10% gives round(50.0) = 50. A plain number is only raised to min.
			s.sliderInitial = box.getString("start-amount", "10%").endsWith("%") ? (float) Math.max(min, Math.round(max * Math.max(0, Math.min(100, start)) / 100.0)) : Math.max(min, start);
		} else {
			s.amountInitial = box.getString("box-start", "");
		}
		s.yes = visuals.text(box.getString("send", "&aSend"), p, pairs);
		s.yesTooltip = visuals.text(box.getString("send-tooltip", ""), p, pairs);
		s.no = visuals.text(box.getString("cancel", "&cCancel"), p, pairs);
		s.buttonWidth = Math.max(40, Math.min(1024, box.getInt("button-width", 150)));
		s.escape = box.getBoolean("close-with-escape", true);
		show(p, s, a -> {
			String who = a.text("player").trim();
			String amount = a.text("amount").trim();
			if (who.isEmpty() || amount.isEmpty()) {
				plugin.lang().send(p, who.isEmpty() ? "visuals.pay-no-player" : "visuals.pay-no-amount");
				// Re-opening keeps a typed player name, so only the missing amount has to be
				// entered again; it is scheduled with a delay of 2L and is not opened inside the
				// callback itself.
				Sched.later(p, 2L, () -> pay(p, who.isEmpty() ? null : who));
				return;
			}
			//:only the first word of each field goes into the pay command
			p.performCommand("flaretokens pay " + who.split("\\s+")[0] + " " + amount.split("\\s+")[0]);
		}, null);
		return true;
	}

	/**
	 * <p>
	 * Show a yes/no dialog.
	 * </p>
	 *
	 * @param p player who sees it
	 * @param which name of the dialog section under {@code dialogs}
	 * @param item item to show in the dialog, or {@code null}
	 * @param pairs token pairs like for {@link Visuals#text}
	 * @param yes run when they click Yes
	 * @param no run when they click No or Escape (can be {@code null})
	 * @return true if the dialog is available and was opened
	 */
	public boolean confirm (Player p, String which, ItemStack item, String[] pairs, Runnable yes, Runnable no) {
		if (!visuals.dialog(which)) return false;
		ConfigurationSection box = c(which);
		Dialogs.Spec s = new Dialogs.Spec();
		s.title = visuals.text(box.getString("title", ""), p, pairs);
		s.body = lines(box.getStringList("body"), p, pairs);
		s.width = Math.max(100, Math.min(1024, box.getInt("width", 240)));
		// The item is shown only when one is given and show-item is not turned off; its item-text
		// lines are rendered with the same pairs.
		if (item != null && box.getBoolean("show-item", true)) {
			s.item = item;
			s.itemText = lines(box.getStringList("item-text"), p, pairs);
		}
		s.yes = visuals.text(box.getString("confirm", "&aYes"), p, pairs);
		s.yesTooltip = visuals.text(box.getString("confirm-tooltip", ""), p, pairs);
		s.no = visuals.text(box.getString("cancel", "&cNo"), p, pairs);
		s.noTooltip = visuals.text(box.getString("cancel-tooltip", ""), p, pairs);
		s.buttonWidth = Math.max(40, Math.min(1024, box.getInt("button-width", 150)));
		s.escape = box.getBoolean("close-with-escape", true);
		// The answer's contents are ignored, and yes is called without a null check, so callers
		// must pass one.
		show(p, s, a -> yes.run(), no);
		return true;
	}

	private void show (Player p, Dialogs.Spec s, Consumer<Dialogs.Answer> yes, Runnable no) {
		Sched.run(p, () -> {
			// A top inventory of type CRAFTING is the player's own inventory view, so only other
			// open menus get closed.
			if (p.getOpenInventory() != null && p.getOpenInventory().getTopInventory() != null
					&& p.getOpenInventory().getTopInventory().getType() != InventoryType.CRAFTING)
				p.closeInventory();
			try {
				// Both callbacks are scheduled again and dropped when the player went offline in
				// the meantime; a null no is passed on as null.
				Dialogs.show(p, s,
						a -> Sched.run(p, () -> { if (p.isOnline()) yes.accept(a); }),
						no == null ? null : () -> Sched.run(p, () -> { if (p.isOnline()) no.run(); }));
			} catch (Throwable e) {
				// This runs inside the scheduled task, so the failure is only logged and never
				// reaches the caller of pay or confirm.
				plugin.getLogger().warning("Could not open a dialog window: " + e);
			}
		});
	}
}
