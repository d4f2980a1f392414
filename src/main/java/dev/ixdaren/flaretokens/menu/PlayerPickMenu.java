/*
 * Builds a six-row, paged menu of the online players, sorted by name without regard to case. Each
 * head shows that player's token balance, and clicking it opens PlayerMenu for them. A search
 * button asks for a name in chat instead. The page field is kept across refresh() calls, and
 * build() clamps it to the current player count. The previous and next arrows only appear when a
 * neighbouring page exists.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/// Lets the viewer pick a player, from the online list or by name, and opens the player menu for them.
final class PlayerPickMenu extends Gui {

	/// Inventory slots that hold player heads, 28 per page.
	private static final int[] SLOTS = {
		10, 11, 12, 13, 14, 15, 16,
		19, 20, 21, 22, 23, 24, 25,
		28, 29, 30, 31, 32, 33, 34,
		37, 38, 39, 40, 41, 42, 43
	};

	/**
	 * Zero-based page index. It survives rebuilds and is pulled back into range at the start of
	 * each build.
	 */
	private int page;

	/// Create the player picker.
	///
	/// @param plugin the running plugin, used for language and services
	/// @param viewer the player who opens the menu
	PlayerPickMenu(final FlareTokens plugin, final Player viewer) {
		super(plugin, viewer);
	}

	@Override
	protected String title() {
		// Puts the plain picker name in place of the "{page}/{pages}" placeholder of the settings
		// title, so the frame shows no page counter.
		return this.lang().raw("gui.settings.title").replace("{page}/{pages}", plain(this.lang().raw("gui.players.pick.name")));
	}

	/// Strip color tokens to show a plain title on the inventory frame.
	///
	/// @param s the text that may carry a color tag, an ampersand code, or a hex code
	/// @return the text with all color markers removed
	static String plain(final String s) {
		// First removes "{color}" and "{color!}" tokens, then angle-bracket tags, "&#" codes with
		// six hex digits and single ampersand codes; for example "&a<b>Hi&#FFAA00!" becomes "Hi!".
		return s.replaceAll("\\{color!?\\}", "").replaceAll("<[^>]*>|&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]", "");
	}

	@Override
	protected int rows() {
		return 6;
	}

	@Override
	protected void build() {
		final List<String> info = new ArrayList<>();
		for (final String l : this.lang().lines("gui.players.pick.info")) info.add("&#CFCADF" + l);
		this.set(4, this.symbol(this.item("PLAYER_HEAD", "{color!}" + this.lang().raw("gui.players.pick.name"), info, false), "PLAYER_HEAD", "gui.settings.opt.players-manage"));

		final List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
		online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		// Ceiling division with at least one page: 0 or 28 players give 1 page, 29 give 2.
		final int pages = Math.max(1, (online.size() + SLOTS.length - 1) / SLOTS.length);
		// Needed when players leave between refreshes; otherwise the page could point past the
		// last page and show nothing.
		this.page = Math.max(0, Math.min(this.page, pages - 1));

		for (int i = 0; i < SLOTS.length; i++) {
			// Index into the sorted list; on page 1, slot index 0 shows the 29th player.
			final int at = this.page * SLOTS.length + i;
			if (at >= online.size()) break;
			final Player p = online.get(at);
			// Negative balances are shown as 0.
			final long bal = this.plugin.tokens().balance(p.getUniqueId());
			this.set(SLOTS[i], this.button("head:" + p.getName(), "gui.players.pick.player", "{player}", p.getName(), "{tokens}", Num.commas(Math.max(0L, bal))),
				e -> PlayerMenu.open(this.plugin, this.viewer, p.getName()));
		}
		// Slot 22 sits in the middle of the head area, so an empty server shows a single notice
		// there.
		if (online.isEmpty()) this.set(22, this.button("GRAY_DYE", "gui.players.pick.nobody"));

		if (this.page > 0) this.set(45, this.button("ARROW", "gui.common.previous"), e -> {
			this.page--;
			this.refresh();
		});
		if (this.page < pages - 1) this.set(53, this.button("ARROW", "gui.common.next"), e -> {
			this.page++;
			this.refresh();
		});

		this.set(47, this.button("NAME_TAG", "gui.players.pick.search"),
			e -> this.plugin.chatInput().ask(this.viewer, "settings.ask-player", "", text -> {
				final String name = text.trim();
				// Accepts 1 to 36 letters, digits, underscores, dots, asterisks or hyphens;
				// anything else sends the not-found message and reopens this picker, as cancelling
				// does.
				if (!name.matches("[A-Za-z0-9_.*-]{1,36}")) {
					this.lang().send(this.viewer, "general.player-not-found", "{target}", name);
					this.openLater();
					return;
				}
				PlayerMenu.open(this.plugin, this.viewer, name);
			}, this::openLater));
		this.set(48, this.button("LIME_DYE", "gui.players.refresh"), e -> this.refresh());
		this.set(49, this.button("DARK_OAK_DOOR", "gui.common.back"), e -> new SettingsMenu(this.plugin, this.viewer, SettingsMenu.Section.PLAYERS).openLater());
		this.set(50, this.button("BARRIER", "gui.common.close"), e -> Sched.next(this.viewer, this.viewer::closeInventory));

		this.fill();
	}
}
