// Stand-in of the Paper 1.21 server API type org.bukkit.permissions.ServerOperator: only the members FlareTokens calls.
package org.bukkit.permissions;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface ServerOperator {
    boolean isOp();
}
