// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.DialogRegistryEntry: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    public interface Builder extends DialogRegistryEntry {
        DialogRegistryEntry.Builder base(DialogBase p0);
        DialogRegistryEntry.Builder type(DialogType p0);
    }
}
