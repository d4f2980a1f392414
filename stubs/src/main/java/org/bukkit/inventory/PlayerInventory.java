// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.PlayerInventory: only the members FlareTokens calls.
package org.bukkit.inventory;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface PlayerInventory extends Inventory {
    void setItem(int p0, ItemStack p1);
}
