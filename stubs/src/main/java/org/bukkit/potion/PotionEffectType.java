// Stand-in of the Paper 1.21 server API type org.bukkit.potion.PotionEffectType: only the members FlareTokens calls.
package org.bukkit.potion;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public abstract class PotionEffectType {
    public static PotionEffectType getByName(String p0) { throw new UnsupportedOperationException(); }
}
