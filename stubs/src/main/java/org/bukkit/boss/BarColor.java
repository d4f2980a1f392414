// Stand-in of the Paper 1.21 server API type org.bukkit.boss.BarColor: the colours of a boss bar.
package org.bukkit.boss;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE;
}
