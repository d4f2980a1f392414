// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.action.DialogActionCallback: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;

public interface DialogActionCallback {
    void accept(DialogResponseView p0, Audience p1);
}
