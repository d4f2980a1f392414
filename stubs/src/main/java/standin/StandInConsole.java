// Stands in for Paper's server console (ConsoleCommandSender): an operator whose messages go to the server log.
package standin;

import java.util.Map;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final Perms perms;

    StandInConsole(StandInServer server) {
        this.server = server;
        this.perms = new Perms(server, () -> true, Map::of);
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { server.console(Plain.of(message)); }
    @Override public void sendMessage(Component message) { server.console(Plain.of(message)); }
    @Override public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    @Override public boolean hasPermission(String name) { return perms.has(name); }
    @Override public boolean isPermissionSet(String name) { return perms.isSet(name); }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return perms.attach(plugin, this); }
    @Override public void removeAttachment(PermissionAttachment attachment) { perms.detach(attachment); }
    @Override public void recalculatePermissions() { perms.recalculate(); }
}
