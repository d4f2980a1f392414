/*
 * Shows a six-row page with one button per import source in Sources.ALL, coloured by that source's
 * detected state. The buttons do not import anything themselves: a usable source runs `flaretokens
 * import <id>` as the viewer, and a missing one only explains itself in chat. A paper button asks
 * for a file name in chat and runs the file import command. Back returns to the System section of
 * the settings menu.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.data.Sources;
import dev.ixdaren.flaretokens.util.Sched;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The Import page, reached from the System page.
 */
public final class ImportMenu extends Gui {

    public ImportMenu(FlareTokens plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() { return lang().raw("gui.import.title"); }

    @Override
    protected int rows() { return 6; }

    @Override
    protected void build() {
        set(4, button("KNOWLEDGE_BOOK", "gui.import.info"));

        // Centred on the row.
        int count = Sources.ALL.size();
        // Centres the sources on row three (slots 18–26); four sources give first = 2, so slots
        // 20–23. Nine or fewer sources fit the row.
        int first = (9 - count) / 2;
        for (int i = 0; i < count; i++) {
            final Sources.Source s = Sources.ALL.get(i);
            // Read once per build; each click uses this captured state, so a change shows only
            // after the page is built again.
            final Sources.State state = Sources.state(s);
            final String shown = s.plugin;
            String value;
            switch (state) {
                case RUNNING: value = "&#5EE08E" + lang().raw("gui.import.running"); break;
                case FILES:   value = "&#FFD166" + lang().raw("gui.import.files");   break;
                default:      value = "&#8C8799" + lang().raw("gui.import.missing"); break;
            }
            String hint = lang().raw(state == Sources.State.MISSING ? "gui.import.hint-no" : "gui.import.hint-ok");
            set(18 + first + i,
                    button(state == Sources.State.MISSING ? "GRAY_DYE" : s.icon,
                            "gui.import." + s.id, "{plugin}", shown, "{value}", value, "{hint}", hint),
                    e -> {
                        // Missing sources run no command, only a chat message naming the plugin.
                        if (state == Sources.State.MISSING) {
                            Lang.chat(viewer, lang().prefix() + "&7"
                                    + lang().raw("gui.import.missing-message").replace("{plugin}", shown));
                            return;
                        }
                        // The import itself runs through the command, as the viewer.
                        Sched.next(viewer, () -> {
                            viewer.closeInventory();
                            Bukkit.dispatchCommand(viewer, "flaretokens import " + s.id);
                        });
                    });
        }

        // Any other source imports from a file named in chat.
        set(31, button("PAPER", "gui.import.file"), e ->
                plugin.chatInput().ask(viewer, "settings.ask-import", "", name -> {
                    String file = name.trim();
                    // A blank answer runs nothing; any other answer is trimmed and passed into the
                    // command as is.
                    if (!file.isEmpty()) Bukkit.dispatchCommand(viewer, "flaretokens import from " + file);
                },
                this::openLater));

        set(49, button("DARK_OAK_DOOR", "gui.common.back"),
                e -> new SettingsMenu(plugin, viewer, SettingsMenu.Section.SYSTEM).openLater());
        set(50, button("BARRIER", "gui.common.close"),
                e -> Sched.next(viewer, viewer::closeInventory));
        fill();
    }
}
