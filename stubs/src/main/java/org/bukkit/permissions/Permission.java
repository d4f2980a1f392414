// Stand-in of the Paper 1.21 server API type org.bukkit.permissions.Permission: a permission node with its default and children.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Permission {
    /** The default of a node that no plugin declares: only operators hold it. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;
    private String description;

    public Permission(String name) { this(name, null, null, null); }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        if (defaultValue != null) this.defaultValue = defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public PermissionDefault getDefault() { return defaultValue; }

    public Map<String, Boolean> getChildren() { return children; }

    /** Reads the permissions: section of a plugin.yml. */
    public static List<Permission> loadPermissions(Map<?, ?> data, String error, PermissionDefault def) {
        List<Permission> out = new ArrayList<>();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            try {
                out.add(loadPermission(e.getKey().toString(), e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : Map.of(), def, out));
            } catch (RuntimeException ex) {
                // This stub prints the failure to standard error, where Bukkit logs it as severe
                // through the server logger.
                System.err.println(String.format(error, e.getKey()) + ": " + ex.getMessage());
            }
        }
        return out;
    }

    public static Permission loadPermission(String name, Map<?, ?> data, PermissionDefault def, List<Permission> output) {
        String desc = data.get("description") == null ? null : data.get("description").toString();
        if (data.get("default") != null) {
            PermissionDefault value = PermissionDefault.getByName(data.get("default").toString());
            if (value == null) throw new IllegalArgumentException("'default' key contained unknown value");
            def = value;
        }
        Map<String, Boolean> kids = new LinkedHashMap<>();
        // A children value that is neither a section nor a list is ignored here, while Bukkit
        // throws IllegalArgumentException for it.
        Object c = data.get("children");
        if (c instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) c).entrySet()) {
                String child = e.getKey().toString();
                if (e.getValue() instanceof Map) {
                    Permission perm = loadPermission(child, (Map<?, ?>) e.getValue(), def, output);
                    if (output != null) output.add(perm);
                    kids.put(child, true);
                } else {
                    // Any value but false counts as true here, while Bukkit throws
                    // IllegalArgumentException for a child value that is neither a boolean nor a
                    // section.
                    kids.put(child, !Boolean.FALSE.equals(e.getValue()) && !"false".equalsIgnoreCase(String.valueOf(e.getValue())));
                }
            }
        } else if (c instanceof List) {
            for (Object child : (List<?>) c) kids.put(child.toString(), true);
        }
        return new Permission(name, desc, def, kids);
    }
}
