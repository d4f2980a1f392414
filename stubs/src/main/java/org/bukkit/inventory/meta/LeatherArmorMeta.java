// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.meta.LeatherArmorMeta: only the members FlareTokens calls.
package org.bukkit.inventory.meta;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    void setColor(Color p0);
}
