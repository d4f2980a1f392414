// Stand-in of the Paper 1.21 server API type org.bukkit.boss.BarColor: only the members FlareTokens calls.
package org.bukkit.boss;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public enum BarColor {
    PURPLE;
}
