// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.PluginDescriptionFile: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private String name;
    private String main;
    private String version;
    private String description;
    private List<String> depend = Collections.emptyList();
    private List<String> softDepend = Collections.emptyList();
    private List<String> loadBefore = Collections.emptyList();
    private Map<String, Map<String, Object>> commands = Collections.emptyMap();
    private List<Permission> permissions = Collections.emptyList();
    private PermissionDefault defaultPerm = PermissionDefault.OP;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object raw;
        try {
            raw = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(raw instanceof Map)) throw new InvalidDescriptionException("plugin.yml is empty or not a map");
        load((Map<?, ?>) raw);
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        name = pluginName.replace(' ', '_');
        version = pluginVersion;
        main = mainClass;
    }

    @SuppressWarnings("unchecked")
    private void load(Map<?, ?> map) throws InvalidDescriptionException {
        name = text(map, "name", true);
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        name = name.replace(' ', '_');
        // Bukkit rejects a main class inside the org.bukkit. namespace; this stub accepts any
        // value.
        main = text(map, "main", true);
        version = text(map, "version", true);
        description = text(map, "description", false);
        depend = list(map, "depend");
        softDepend = list(map, "softdepend");
        loadBefore = list(map, "loadbefore");
        // A commands section or command entry that is not a map is skipped or left empty here;
        // Bukkit throws InvalidDescriptionException for the wrong type.
        if (map.get("commands") instanceof Map) {
            commands = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> p : ((Map<?, ?>) e.getValue()).entrySet()) props.put(p.getKey().toString(), p.getValue());
                }
                commands.put(e.getKey().toString(), props);
            }
        }
        if (map.get("default-permission") != null) {
            PermissionDefault d = PermissionDefault.getByName(map.get("default-permission").toString());
            if (d == null) throw new InvalidDescriptionException("default-permission '" + map.get("default-permission") + "' is not a permission default");
            defaultPerm = d;
        }
        if (map.get("permissions") instanceof Map) {
            // Built while reading here, whereas Bukkit keeps the raw map and builds the
            // permissions on the first getPermissions call.
            permissions = Permission.loadPermissions((Map<?, ?>) map.get("permissions"), "Permission node '%s' in plugin " + name + " is invalid", defaultPerm);
        }
    }

    private static String text(Map<?, ?> map, String key, boolean required) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null && required) throw new InvalidDescriptionException(key + " is not defined");
        return v == null ? null : v.toString();
    }

    private static List<String> list(Map<?, ?> map, String key) {
        Object v = map.get(key);
        if (v == null) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) out.add(o.toString().replace(' ', '_'));
        } else {
            // A lone string becomes a one-name list, where Bukkit reports the key as of wrong
            // type.
            out.add(v.toString().replace(' ', '_'));
        }
        return out;
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public String getFullName() { return name + " v" + version; }

    public String getDescription() { return description; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public List<String> getLoadBefore() { return loadBefore; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }
}
