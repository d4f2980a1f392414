// Stand-in of the Paper 1.21 server API type org.bukkit.enchantments.Enchantment: only the members FlareTokens calls.
package org.bukkit.enchantments;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public abstract class Enchantment {
    public static Enchantment getByName(String p0) { throw new UnsupportedOperationException(); }
}
