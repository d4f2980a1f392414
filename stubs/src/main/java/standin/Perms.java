// Stands in for Bukkit's PermissibleBase: the permissions a player or the console holds, from plugin.yml defaults, operator status and attachments.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

final class Perms {
    private final StandInServer server;
    private final BooleanSupplier op;
    /** What a permissions plugin gives this one (the `perm` console line); empty for the console. */
    private final Supplier<Map<String, Boolean>> granted;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private Map<String, Boolean> effective = new HashMap<>();
    private long version = -1;
    private boolean wasOp;

    Perms(StandInServer server, BooleanSupplier op, Supplier<Map<String, Boolean>> granted) {
        this.server = server;
        this.op = op;
        this.granted = granted;
    }

    synchronized boolean isSet(String name) {
        return current().containsKey(name.toLowerCase(Locale.ROOT));
    }

    synchronized boolean has(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Boolean v = current().get(key);
        if (v != null) return v;
        Permission perm = server.plugins().getPermission(key);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(op.getAsBoolean());
    }

    /**
     * PermissibleBase rejects a null or disabled plugin with IllegalArgumentException; this stub
     * attaches for any plugin.
     */
    synchronized PermissionAttachment attach(Plugin plugin, Permissible self) {
        PermissionAttachment a = new PermissionAttachment(plugin, self);
        attachments.add(a);
        recalculate();
        return a;
    }

    synchronized void detach(PermissionAttachment a) {
        if (!attachments.remove(a)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + a.getPermissible());
        recalculate();
    }

    /**
     * Only marks the cache stale: unlike PermissibleBase's recalculatePermissions, the map is
     * rebuilt on the next isSet or has call.
     */
    synchronized void recalculate() { version = -1; }

    /** Recomputed when the server's permissions, the operator status or the attachments changed. */
    private Map<String, Boolean> current() {
        boolean isOp = op.getAsBoolean();
        if (version == server.plugins().permissionVersion() && wasOp == isOp) return effective;
        Map<String, Boolean> out = new HashMap<>();
        for (Permission p : server.plugins().getPermissions()) {
            if (p.getDefault().getValue(isOp)) set(out, p.getName(), true);
        }
        for (Map.Entry<String, Boolean> e : granted.get().entrySet()) set(out, e.getKey(), e.getValue());
        for (PermissionAttachment a : attachments) {
            for (Map.Entry<String, Boolean> e : a.getPermissions().entrySet()) set(out, e.getKey(), e.getValue());
        }
        effective = out;
        version = server.plugins().permissionVersion();
        wasOp = isOp;
        return out;
    }

    /** Sets a node and, through the declared children, the nodes it carries (a false parent inverts them). */
    private void set(Map<String, Boolean> out, String name, boolean value) {
        String key = name.toLowerCase(Locale.ROOT);
        out.put(key, value);
        Permission perm = server.plugins().getPermission(key);
        if (perm == null) return;
        for (Map.Entry<String, Boolean> child : perm.getChildren().entrySet()) {
            if (!child.getKey().equalsIgnoreCase(key)) set(out, child.getKey(), child.getValue() == value);
        }
    }
}
