// Stand-in of the Paper 1.21 server API type org.bukkit.command.PluginCommandYamlParser: the commands: section of a plugin.yml as commands.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> out = new ArrayList<>();
        // Bukkit returns an empty list when getCommands() gives null; this stub has no such check
        // and throws a NullPointerException.
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            if (e.getKey().contains(":")) {
                plugin.getLogger().severe("Could not load command " + e.getKey() + " for plugin " + plugin.getName() + ": Illegal Characters");
                continue;
            }
            Map<String, Object> props = e.getValue();
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            if (props.get("description") != null) command.setDescription(props.get("description").toString());
            if (props.get("usage") != null) command.setUsage(props.get("usage").toString());
            if (props.get("permission") != null) command.setPermission(props.get("permission").toString());
            if (props.get("permission-message") != null) command.setPermissionMessage(props.get("permission-message").toString());
            Object aliases = props.get("aliases");
            if (aliases != null) {
                List<String> list = new ArrayList<>();
                for (Object a : aliases instanceof List ? (List<?>) aliases : List.of(aliases)) {
                    if (a.toString().contains(":")) {
                        plugin.getLogger().severe("Could not load alias " + a + " for plugin " + plugin.getName() + ": Illegal Characters");
                        continue;
                    }
                    list.add(a.toString());
                }
                command.setAliases(list);
            }
            out.add(command);
        }
        return out;
    }
}
