// Stand-in of the Paper 1.21 server API type io.papermc.paper.dialog.DialogResponseView: only the members FlareTokens calls.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    Float getFloat(String p0);
    String getText(String p0);
}
