// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.ServicesManager: only the members FlareTokens calls.
package org.bukkit.plugin;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> p0);
    <T> T load(Class<T> p0);
}
