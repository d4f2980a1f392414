// Stand-in of the Paper 1.21 server API type org.bukkit.entity.Player: only the members FlareTokens calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {
    boolean canSee(Player p0);
    void chat(String p0);
    InetSocketAddress getAddress();
    AdvancementProgress getAdvancementProgress(Advancement p0);
    int getLevel();
    String getName();
    boolean isSneaking();
    boolean performCommand(String p0);
    void playSound(Location p0, String p1, float p2, float p3);
    void saveData();
    void sendTitle(String p0, String p1);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void updateCommands();
    void setLevel(int p0);
    Player.Spigot spigot();
    void updateInventory();
    public static class Spigot {
        public void sendMessage(BaseComponent p0) { throw new UnsupportedOperationException(); }
        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
