// Stand-in of the Paper 1.21 server API type org.bukkit.block.BlockState: only the members FlareTokens calls.
package org.bukkit.block;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface BlockState {
}
