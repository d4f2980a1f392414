// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.DialogBase: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog;

import java.util.List;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.text.Component;

public interface DialogBase {
    static DialogBase.Builder builder(Component p0) { return new standin.screen.StandInDialog.Base(p0); }
    public interface Builder {
        DialogBase.Builder afterAction(DialogBase.DialogAfterAction p0);
        DialogBase.Builder body(List<? extends DialogBody> p0);
        DialogBase build();
        DialogBase.Builder canCloseWithEscape(boolean p0);
        DialogBase.Builder inputs(List<? extends DialogInput> p0);
        DialogBase.Builder pause(boolean p0);
    }
    /**
     * Only CLOSE exists here, while Paper also has NONE and WAIT_FOR_RESPONSE.
     */
    public enum DialogAfterAction {
        CLOSE;
    }
}
