// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.RegisteredServiceProvider: only the members FlareTokens calls.
package org.bukkit.plugin;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public class RegisteredServiceProvider<T> {
    public T getProvider() { throw new UnsupportedOperationException(); }
}
