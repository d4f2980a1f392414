// Stands in for what players and a permissions plugin do on a real server: the console lines of the stand-in (join, quit, as, chat, op, deop, perm, tab, wait, stop); more verbs register here.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Verbs {
    /** One console verb: gets the server and the rest of the line after the verb. */
    public interface Verb {
        void run(StandInServer server, String args);
    }

    private static final Map<String, Verb> VERBS = new ConcurrentHashMap<>();

    /**
     * Classes that register more verbs in their static initializer (the stand-in's world, items
     * and plugins add their class names here); each is loaded once with this class.
     */
    private static final String[] MORE = {"standin.plugins.Vault", "standin.plugins.Votifier", "standin.world.Actions"};

    static {
        register("join", (s, a) -> s.join(word(a, "join <name>")));
        register("quit", (s, a) -> s.quit(word(a, "quit <name>")));
        register("as", (s, a) -> {
            String[] p = split(a.strip(), "as <name> <command line>");
            s.playerCommand(online(s, p[0]), p[1].startsWith("/") ? p[1].substring(1) : p[1]);
        });
        register("chat", (s, a) -> {
            String[] p = split(a.strip(), "chat <name> <text>");
            s.chat(online(s, p[0]), p[1], true);
        });
        register("op", (s, a) -> {
            StandInOfflinePlayer r = s.record(word(a, "op <name>"));
            r.setOp(true);
            s.console("Made " + r.getName() + " a server operator");
        });
        register("deop", (s, a) -> {
            StandInOfflinePlayer r = s.record(word(a, "deop <name>"));
            r.setOp(false);
            s.console("Made " + r.getName() + " no longer a server operator");
        });
        register("perm", (s, a) -> {
            String[] p = a.strip().split("\\s+");
            if (p.length < 2 || p.length > 3 || p.length == 3 && !p[2].matches("(?i)true|false")) {
                throw new IllegalArgumentException("Usage: perm <name> <node> [true|false]");
            }
            boolean value = p.length < 3 || Boolean.parseBoolean(p[2]);
            StandInOfflinePlayer r = s.record(p[0]);
            r.grant(p[1], value);
            s.savePlayers();
            Player online = s.getPlayer(r.getUniqueId());
            if (online != null) online.recalculatePermissions();
            s.console("Set " + p[1] + " to " + value + " for " + r.getName());
        });
        register("tab", (s, a) -> {
            String[] p = split(a, "tab <name|console> <partial command line>");
            CommandSender who = p[0].equalsIgnoreCase("console") ? s.getConsoleSender() : online(s, p[0]);
            String line = p[1].startsWith("/") ? p[1].substring(1) : p[1];
            List<String> found = s.getCommandMap().tabComplete(who, line);
            String text = "(tab) " + (found == null ? "" : String.join(", ", found));
            if (who instanceof Player) s.show((Player) who, null, text);
            else s.console(text);
        });
        register("wait", (s, a) -> s.pause(Long.parseLong(word(a, "wait <ticks>"))));
        register("stop", (s, a) -> s.halt());
        for (String name : MORE) {
            try {
                Class.forName(name, true, Verbs.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("verb class " + name + " is missing", e);
            }
        }
    }

    private Verbs() { }

    /** Adds or replaces a console verb (a line's first word, any case). */
    public static void register(String verb, Verb handler) { VERBS.put(verb.toLowerCase(Locale.ROOT), handler); }

    static Verb get(String verb) { return VERBS.get(verb); }

    /** The player of that name who is online, else an error for the console. */
    public static StandInPlayer online(StandInServer server, String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return (StandInPlayer) p;
    }

    private static String word(String args, String usage) {
        String w = args.strip();
        if (w.isEmpty() || w.contains(" ")) throw new IllegalArgumentException("Usage: " + usage);
        return w;
    }

    /** The first word and the rest of the line (its end kept as typed). */
    public static String[] split(String args, String usage) {
        int space = args.indexOf(' ');
        if (space < 0) throw new IllegalArgumentException("Usage: " + usage);
        return new String[] {args.substring(0, space), args.substring(space + 1).stripLeading()};
    }
}
