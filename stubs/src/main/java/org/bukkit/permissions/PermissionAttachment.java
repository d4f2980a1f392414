// Stand-in of the Paper 1.21 server API type org.bukkit.permissions.PermissionAttachment: only the members FlareTokens calls.
package org.bukkit.permissions;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public class PermissionAttachment {
    public void setPermission(String p0, boolean p1) { throw new UnsupportedOperationException(); }
}
