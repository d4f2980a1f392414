// Stand-in of the Paper 1.21 server API type io.papermc.paper.datacomponent.DataComponentBuilder: only the members FlareTokens calls.
package io.papermc.paper.datacomponent;

public interface DataComponentBuilder<C> {
    C build();
}
