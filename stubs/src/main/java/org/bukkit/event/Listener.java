// Stand-in of the Paper 1.21 server API type org.bukkit.event.Listener: only the members FlareTokens calls.
package org.bukkit.event;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface Listener {
}
