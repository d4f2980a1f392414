// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.ActionButton: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

public interface ActionButton {
    static ActionButton.Builder builder(Component p0) { return new standin.screen.StandInDialog.Button(p0); }
    public interface Builder {
        ActionButton.Builder action(DialogAction p0);
        ActionButton build();
        ActionButton.Builder tooltip(Component p0);
        ActionButton.Builder width(int p0);
    }
}
