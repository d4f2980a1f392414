// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.body.ItemDialogBody: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.body;

public interface ItemDialogBody extends DialogBody {
    public interface Builder {
        ItemDialogBody build();
        ItemDialogBody.Builder description(PlainMessageDialogBody p0);
        ItemDialogBody.Builder showDecorations(boolean p0);
        ItemDialogBody.Builder showTooltip(boolean p0);
    }
}
