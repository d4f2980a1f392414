/*
 * Lists the redeem codes found in the social codes section as paper buttons and adds an anvil
 * button for making a new one. Clicking a code opens a ConfirmMenu that deletes it by dispatching
 * the delete command as the viewer. The anvil button asks for the code in chat and dispatches a
 * create command. Every outcome opens a fresh CodesMenu, so the list is always rebuilt from the
 * section.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class CodesMenu extends Gui {

    /**
     * Three rows of seven slots. The new-code button always takes the slot after the last code, so
     * at most twenty codes are shown.
     */
    private static final int[] SLOTS = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

    CodesMenu(FlareTokens plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() {
        // Strips angle-bracket tags, "&#rrggbb" hex colours and legacy "&" codes from the codes
        // name, then puts the plain name where the settings title has its "{page}/{pages}"
        // placeholder.
        return lang().raw("gui.settings.title").replace("{page}/{pages}", lang().raw("gui.opt.codes.name").replaceAll("<[^>]*>|&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]", ""));
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        List<String> info = new ArrayList<>();
        for (String l : lang().lines("gui.opt.codes.info")) info.add("&#CFCADF" + l);
        set(4, symbol(item("NAME_TAG", "{color!}" + lang().raw("gui.opt.codes.name"), info, false), "NAME_TAG", "gui.settings.opt.codes"));

        ConfigurationSection all = plugin.social().codesSection();
        // A missing section gives an empty list, so only the new-code button appears, in SLOTS[0].
        List<String> codes = all == null ? new ArrayList<>() : new ArrayList<>(all.getKeys(false));
        int i = 0;
        for (String code : codes) {
            // the last slot is kept free for the "new code" button
            if (i >= SLOTS.length - 1) break;
            ConfigurationSection c = all.getConfigurationSection(code);
            long exp = c == null ? 0L : c.getLong("expires", 0L);
            // Zero or negative "expires" means no expiry; a past time shows "0". Otherwise part
            // days round up: one hour left gives 0 + 1 = 1, and 36 hours left gives 1 + 1 = 2.
            String days = exp <= 0 ? "∞" : exp < System.currentTimeMillis() ? "0" : String.valueOf((exp - System.currentTimeMillis()) / 86_400_000L + 1);
            // Zero or negative uses are shown as unlimited.
            int uses = c == null ? 0 : c.getInt("uses", 0);
            String[] pairs = {
                    "{code}", code,
                    "{amount}", Num.commas(c == null ? 0L : c.getLong("amount", 0L)),
                    "{uses}", uses <= 0 ? "∞" : String.valueOf(uses),
                    "{days}", days,
                    "{by}", c == null ? "-" : c.getString("created-by", "-")
            };
            set(SLOTS[i++], button("PAPER", "gui.codes.code", pairs), e -> {
                // A second copy of the same button is built to sit in the centre of the confirm
                // dialog.
                ItemStack thing = button("PAPER", "gui.codes.code", pairs);
                new ConfirmMenu(plugin, viewer, "gui.delete-confirm", thing, new String[]{"{name}", code},
                        () -> {
                            // The delete runs as a command from the viewer; a new menu is opened
                            // afterwards so the removed code drops out of the list.
                            Bukkit.dispatchCommand(viewer, "flaretokens code delete " + code);
                            new CodesMenu(plugin, viewer).openLater();
                        },
                        () -> new CodesMenu(plugin, viewer).openLater()).openLater();
            });
        }
        set(SLOTS[i], button("ANVIL", "gui.codes.new"), e ->
                plugin.chatInput().ask(viewer, "settings.ask-code", "", text -> {
                    // Input is split on whitespace and needs at least two words: "SPRING 500"
                    // becomes "flaretokens code create SPRING 500". Blank input splits to one
                    // empty word and gets the usage message.
                    String[] p = text.trim().split("\\s+");
                    if (p.length >= 2) Bukkit.dispatchCommand(viewer, "flaretokens code create " + String.join(" ", p));
                    else lang().send(viewer, "codes.usage", "{label}", "tokens");
                    // The menu is reopened after any answer, and also on cancel through
                    // this::openLater.
                    openLater();
                }, this::openLater));
        set(48, button("LIME_DYE", "gui.settings.reload"), e -> Sched.next(viewer, () -> {
            // The reload runs on the next tick and stops here for viewers that Showcase.deny
            // refuses. Otherwise the codes are reloaded and the menu is opened at once.
            if (Showcase.deny(viewer)) return;
            plugin.social().load();
            open();
        }));
        set(49, button("DARK_OAK_DOOR", "gui.common.back"), e -> new SettingsMenu(plugin, viewer, SettingsMenu.Section.EVENTS).openLater());
        set(50, button("BARRIER", "gui.common.close"), e -> Sched.next(viewer, viewer::closeInventory));
        fill();
    }
}
