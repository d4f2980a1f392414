// Stand-in of the Paper 1.21 server API type io.papermc.paper.datacomponent.item.ResolvableProfile: only the members FlareTokens calls.
package io.papermc.paper.datacomponent.item;

import java.util.UUID;
import io.papermc.paper.datacomponent.DataComponentBuilder;

public interface ResolvableProfile {
    static ResolvableProfile.Builder resolvableProfile() { return new standin.world.StandInEntity.Profile(); }
    public interface Builder extends DataComponentBuilder<ResolvableProfile> {
        ResolvableProfile.Builder name(String p0);
        ResolvableProfile.Builder uuid(UUID p0);
    }
}
