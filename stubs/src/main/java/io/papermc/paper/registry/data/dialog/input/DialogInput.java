// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.input.DialogInput: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    static NumberRangeDialogInput.Builder numberRange(String p0, Component p1, float p2, float p3) { return new standin.screen.StandInDialog.Range(p0, p1, p2, p3); }
    static TextDialogInput.Builder text(String p0, Component p1) { return new standin.screen.StandInDialog.Text(p0, p1); }
}
