// Stand-in of the Paper 1.21 server API type io.papermc.paper.dialog.Dialog: only the members FlareTokens calls.
package io.papermc.paper.dialog;

import java.util.function.Consumer;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;

public interface Dialog extends net.kyori.adventure.dialog.DialogLike {
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog,? extends DialogRegistryEntry.Builder>> p0) { return standin.screen.StandInDialog.create(p0); }
}
