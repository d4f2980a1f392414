// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.type.DialogType: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface DialogType {
    static ConfirmationType confirmation(ActionButton p0, ActionButton p1) { return new standin.screen.StandInDialog.Confirm(p0, p1); }
}
