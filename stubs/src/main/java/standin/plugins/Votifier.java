// Stand-in of the Votifier plugin: instead of votes from server lists over the network, the console line `vote <name> [service]` fires a com.vexsoftware.votifier.model.VotifierEvent.
package standin.plugins;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Verbs;

public final class Votifier extends JavaPlugin {
    static {
        Verbs.register("vote", (server, args) -> {
            String[] p = args.trim().split("\\s+", 2);
            if (args.isBlank()) throw new IllegalArgumentException("Usage: vote <name> [service]");
            if (!Bukkit.getPluginManager().isPluginEnabled("Votifier")) throw new IllegalArgumentException("Votifier is not running");
            Vote vote = new Vote(p.length > 1 ? p[1] : "console", p[0]);
            server.getLogger().info("Got a vote: " + vote.getUsername() + " from " + vote.getServiceName());
            Bukkit.getPluginManager().callEvent(new VotifierEvent(vote));
        });
    }
}
