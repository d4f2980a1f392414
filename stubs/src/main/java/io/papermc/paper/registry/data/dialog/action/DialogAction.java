// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.action.DialogAction: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static DialogAction.CustomClickAction customClick(DialogActionCallback p0, ClickCallback.Options p1) { return new standin.screen.StandInDialog.Click(p0, p1); }
    public interface CustomClickAction extends DialogAction {
    }
}
