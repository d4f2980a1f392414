// Stand-in of the Paper 1.21 server API type org.bukkit.potion.PotionEffect: only the members FlareTokens calls.
package org.bukkit.potion;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public class PotionEffect {
    public PotionEffect(PotionEffectType p0, int p1, int p2) { }
}
