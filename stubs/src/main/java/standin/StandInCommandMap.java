// Stands in for Bukkit's SimpleCommandMap: every command by label and by "fallback:label", with dispatch and tab completion.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public final class StandInCommandMap implements CommandMap {
    private final Map<String, Command> knownCommands = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command c : commands) register(fallbackPrefix, c);
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override
    public synchronized boolean register(String name, String fallback, Command command) {
        String label = name.toLowerCase(Locale.ROOT).trim();
        String prefix = fallback.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, prefix);
        // aliases that are taken already stay with their owner and drop out of this command's list
        command.getAliases().removeIf(alias -> !register(alias.toLowerCase(Locale.ROOT), command, true, prefix));
        if (!registered) command.setLabel(prefix + ":" + label);
        command.register(this);
        return registered;
    }

    /** The namespaced label always; the plain one unless a command of that very name holds it (an alias never takes it). */
    private boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        Command conflict = knownCommands.get(label);
        if (conflict != null && (isAlias || conflict.getLabel().equals(label))) return false;
        if (!isAlias) command.setLabel(label);
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] args = commandLine.split(" ");
        if (args.length == 0) return false;
        String sentLabel = args[0];
        Command target = getCommand(sentLabel);
        if (target == null) return false;
        try {
            target.execute(sender, sentLabel, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space == -1) {
            List<String> names = new ArrayList<>();
            String prefix = cmdLine.toLowerCase(Locale.ROOT);
            synchronized (knownCommands) {
                for (Map.Entry<String, Command> e : knownCommands.entrySet()) {
                    if (e.getKey().startsWith(prefix) && e.getValue().testPermissionSilent(sender)) names.add(e.getKey());
                }
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            return names;
        }
        Command target = getCommand(cmdLine.substring(0, space));
        if (target == null || !target.testPermissionSilent(sender)) return null;
        String[] args = cmdLine.substring(space + 1).split(" ", -1);
        try {
            return target.tabComplete(sender, cmdLine.substring(0, space), args);
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing tab-completer for '" + cmdLine + "' in " + target, ex);
        }
    }

    @Override
    public Map<String, Command> getKnownCommands() { return knownCommands; }

    @Override
    public synchronized void clearCommands() {
        for (Command c : new ArrayList<>(knownCommands.values())) c.unregister(this);
        knownCommands.clear();
    }
}
