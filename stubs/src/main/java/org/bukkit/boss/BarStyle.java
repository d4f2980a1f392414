// Stand-in of the Paper 1.21 server API type org.bukkit.boss.BarStyle: the looks of a boss bar (solid or in segments).
package org.bukkit.boss;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20;
}
