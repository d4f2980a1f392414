// Stands in for a Paper boss bar (CraftBossBar) as its players see it: showing it, a new title and taking it away print under each player's name.
package standin.screen;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import standin.world.Body;

public class StandInBossBar implements BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1;
    private boolean visible = true;

    public StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void show(Player p) { Body.show(p, "boss bar", ChatColor.stripColor(title) + " (" + Math.round(progress * 100) + "%)"); }

    private void hide(Player p) { Body.show(p, "boss bar gone", ChatColor.stripColor(title)); }

    @Override
    public synchronized void addPlayer(Player p) {
        if (players.contains(p)) return;
        players.add(p);
        if (visible) show(p);
    }

    @Override
    public synchronized void removeAll() {
        if (visible) players.forEach(this::hide);
        players.clear();
    }

    @Override
    public synchronized void setTitle(String title) {
        boolean changed = !title.equals(this.title);
        this.title = title;
        if (changed && visible) players.forEach(this::show);
    }

    @Override
    public synchronized void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        players.forEach(visible ? this::show : this::hide);
    }

    @Override public String getTitle() { return title; }
    @Override public BarColor getColor() { return color; }
    @Override public BarStyle getStyle() { return style; }
    @Override public void setColor(BarColor color) { this.color = color; }
    @Override public void setStyle(BarStyle style) { this.style = style; }
    /**
     * Unlike Bukkit, where a progress outside 0 to 1 throws and every change reaches the players'
     * screens, this stub takes any value and prints nothing until the bar is shown again.
     */
    @Override public void setProgress(double progress) { this.progress = progress; }
}
