// Stand-in of the Paper 1.21 server API type org.bukkit.command.Command: a named command with aliases, permission and usage.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String nextLabel;
    private String label;
    private List<String> aliases;
    private List<String> activeAliases;
    private CommandMap commandMap;
    protected String description;
    protected String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.nextLabel = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : aliases;
        this.activeAliases = new ArrayList<>(this.aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Online player names that start with the last word, as Bukkit completes by default. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit first rejects a null sender, alias or args with an IllegalArgumentException; this
        // stub has no such checks, so null args fails with a NullPointerException instead.
        if (args.length == 0) return Collections.emptyList();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        Player viewer = sender instanceof Player ? (Player) sender : null;
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if ((viewer == null || viewer.canSee(p)) && p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }

    public void setPermission(String permission) { this.permission = permission; }

    /** Tells the sender when they lack the permission. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        if (permissionMessage == null) {
            target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) target.sendMessage(line);
        }
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }

    public String getLabel() { return label; }

    public boolean setLabel(String name) {
        this.nextLabel = name == null ? "" : name;
        if (!isRegistered()) {
            this.label = this.nextLabel;
            return true;
        }
        return false;
    }

    public boolean register(CommandMap commandMap) {
        if (allowChangesFrom(commandMap)) {
            this.commandMap = commandMap;
            return true;
        }
        return false;
    }

    /** Leaves the map's entries in place: removing them is the caller's part (knownCommands). */
    public boolean unregister(CommandMap commandMap) {
        if (allowChangesFrom(commandMap)) {
            this.commandMap = null;
            this.activeAliases = new ArrayList<>(this.aliases);
            this.label = this.nextLabel;
            return true;
        }
        return false;
    }

    private boolean allowChangesFrom(CommandMap commandMap) {
        return this.commandMap == null || this.commandMap == commandMap;
    }

    public boolean isRegistered() { return commandMap != null; }

    public List<String> getAliases() { return activeAliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases;
        if (!isRegistered()) this.activeAliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() { return description; }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    @Override
    public String toString() { return getClass().getName() + '(' + name + ')'; }
}
