// Stand-in of the Paper 1.21 server API type org.bukkit.permissions.PermissionDefault: who holds a node nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Whether a player with this operator status holds a node of this default. */
    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE: return true;
            case OP: return op;
            case NOT_OP: return !op;
            default: return false;
        }
    }

    /** The plugin.yml spellings: true, false, op, isop, operator, isoperator, admin, isadmin, !op, notop, !operator, notoperator, !admin, notadmin. */
    public static PermissionDefault getByName(String name) {
        switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true": return TRUE;
            case "false": return FALSE;
            case "op": case "isop": case "operator": case "isoperator": case "admin": case "isadmin": return OP;
            case "!op": case "notop": case "!operator": case "notoperator": case "!admin": case "notadmin": return NOT_OP;
            default: return null;
        }
    }
}
