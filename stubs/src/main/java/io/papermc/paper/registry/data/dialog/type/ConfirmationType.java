// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.type.ConfirmationType: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.type;

public interface ConfirmationType extends DialogType {
}
