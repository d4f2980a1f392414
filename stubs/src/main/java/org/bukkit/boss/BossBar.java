// Stand-in of the Paper 1.21 server API type org.bukkit.boss.BossBar: only the members FlareTokens calls.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void addPlayer(Player p0);
    BarColor getColor();
    BarStyle getStyle();
    String getTitle();
    void removeAll();
    void setColor(BarColor p0);
    void setProgress(double p0);
    void setStyle(BarStyle p0);
    void setTitle(String p0);
    void setVisible(boolean p0);
}
