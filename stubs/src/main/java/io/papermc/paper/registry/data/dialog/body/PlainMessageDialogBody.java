// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.body;

public interface PlainMessageDialogBody extends DialogBody {
}
