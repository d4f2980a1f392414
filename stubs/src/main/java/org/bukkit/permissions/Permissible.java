// Stand-in of the Paper 1.21 server API type org.bukkit.permissions.Permissible: only the members FlareTokens calls.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    PermissionAttachment addAttachment(Plugin p0);
    boolean hasPermission(String p0);
    boolean isPermissionSet(String p0);
    void recalculatePermissions();
    void removeAttachment(PermissionAttachment p0);
}
