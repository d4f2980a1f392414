// Stands in for the server's advancements (CraftMagicNumbers' loadAdvancement and the advancement registry) and each player's progress: completing one whose display shows a toast prints the toast under the player's name.
package standin.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.UnsafeValues;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import standin.world.Body;

public class Advancements implements UnsafeValues {
    private final Map<NamespacedKey, Made> all = new ConcurrentHashMap<>();

    /** An advancement loaded from its JSON: its criteria and its display title. */
    static final class Made implements Advancement {
        final List<String> criteria = new ArrayList<>();
        final Map<UUID, Set<String>> done = new HashMap<>();
        String title = "";
        boolean toast;
    }

    /** Loads an advancement from the JSON a data pack would hold; a key that exists already is refused. */
    @Override
    public Advancement loadAdvancement(NamespacedKey key, String json) {
        if (all.containsKey(key)) throw new IllegalArgumentException("Advancement " + key + " already exists.");
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        Made a = new Made();
        a.criteria.addAll(o.getAsJsonObject("criteria").keySet());
        JsonObject display = o.getAsJsonObject("display");
        if (display != null) {
            a.toast = !display.has("show_toast") || display.get("show_toast").getAsBoolean();
            a.title = ChatColor.stripColor(text(display.get("title")));
        }
        all.put(key, a);
        return a;
    }

    /** The plain text of a JSON text component: its text and its extra parts'. */
    private static String text(JsonElement c) {
        if (c == null || c.isJsonNull()) return "";
        if (c.isJsonPrimitive()) return c.getAsString();
        StringBuilder b = new StringBuilder();
        if (c.isJsonArray()) {
            for (JsonElement e : c.getAsJsonArray()) b.append(text(e));
            return b.toString();
        }
        JsonObject o = c.getAsJsonObject();
        b.append(text(o.get("text")));
        b.append(text(o.get("extra")));
        return b.toString();
    }

    @Override public boolean removeAdvancement(NamespacedKey key) { return all.remove(key) != null; }

    public Advancement get(NamespacedKey key) { return all.get(key); }

    /** A player's progress on an advancement. */
    public static AdvancementProgress progress(Player p, Advancement advancement) {
        Made a = (Made) advancement;
        return new AdvancementProgress() {
            private Set<String> done() { return a.done.computeIfAbsent(p.getUniqueId(), k -> new LinkedHashSet<>()); }

            @Override
            public boolean awardCriteria(String criterion) {
                if (!a.criteria.contains(criterion) || !done().add(criterion)) return false;
                if (a.toast && done().size() == a.criteria.size()) Body.show(p, "toast", a.title);
                return true;
            }

            @Override public boolean revokeCriteria(String criterion) { return done().remove(criterion); }
            @Override public Collection<String> getAwardedCriteria() { return new ArrayList<>(done()); }

            @Override
            public Collection<String> getRemainingCriteria() {
                List<String> left = new ArrayList<>(a.criteria);
                left.removeAll(done());
                return left;
            }
        };
    }
}
