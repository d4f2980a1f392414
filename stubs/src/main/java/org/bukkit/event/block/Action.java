// Stand-in of the Paper 1.21 server API type org.bukkit.event.block.Action: only the members FlareTokens calls.
package org.bukkit.event.block;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public enum Action {
    RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK;
}
