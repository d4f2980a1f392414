// Stand-in of the Paper 1.21 server API type org.bukkit.permissions.ServerOperator: operator status.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
