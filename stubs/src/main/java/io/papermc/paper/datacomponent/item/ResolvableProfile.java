// Stand-in of the Paper 1.21 server API type io.papermc.paper.datacomponent.item.ResolvableProfile: only the members FlareTokens calls.
package io.papermc.paper.datacomponent.item;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import io.papermc.paper.datacomponent.DataComponentBuilder;

public interface ResolvableProfile {
    static ResolvableProfile.Builder resolvableProfile() { throw new UnsupportedOperationException(); }
    public interface Builder extends DataComponentBuilder {
        ResolvableProfile.Builder name(String p0);
        ResolvableProfile.Builder uuid(UUID p0);
    }
}
