// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.body.DialogBody: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;

public interface DialogBody {
    static ItemDialogBody.Builder item(ItemStack p0) { return new standin.screen.StandInDialog.Item(p0); }
    static PlainMessageDialogBody plainMessage(Component p0, int p1) { return new standin.screen.StandInDialog.Message(p0, p1); }
}
