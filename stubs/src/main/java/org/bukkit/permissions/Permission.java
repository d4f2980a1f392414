// Stand-in of the Paper 1.21 server API type org.bukkit.permissions.Permission: only the members FlareTokens calls.
package org.bukkit.permissions;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public class Permission {
    public PermissionDefault getDefault() { throw new UnsupportedOperationException(); }
    public String getDescription() { throw new UnsupportedOperationException(); }
    public String getName() { throw new UnsupportedOperationException(); }
}
