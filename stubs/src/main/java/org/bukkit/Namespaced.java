// Stand-in of the Paper 1.21 server API type org.bukkit.Namespaced: only the members FlareTokens calls.
package org.bukkit;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface Namespaced {
}
