// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.RegistryBuilderFactory: only the members FlareTokens calls.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T,B> {
    B empty();
}
