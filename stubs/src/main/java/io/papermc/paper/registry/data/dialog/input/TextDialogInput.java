// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.input.TextDialogInput: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.input;

public interface TextDialogInput extends DialogInput {
    public interface Builder {
        TextDialogInput build();
        TextDialogInput.Builder initial(String p0);
        TextDialogInput.Builder maxLength(int p0);
        TextDialogInput.Builder width(int p0);
    }
}
