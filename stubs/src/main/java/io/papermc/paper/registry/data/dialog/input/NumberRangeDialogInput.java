// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.input;

public interface NumberRangeDialogInput extends DialogInput {
    public interface Builder {
        NumberRangeDialogInput build();
        NumberRangeDialogInput.Builder initial(Float p0);
        NumberRangeDialogInput.Builder step(Float p0);
        NumberRangeDialogInput.Builder width(int p0);
    }
}
