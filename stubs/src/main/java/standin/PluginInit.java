// Stands in for the handshake of Paper's plugin class loader: what a JavaPlugin's constructor is given (server, plugin.yml, folders, resources).
package standin;

import java.io.File;
import java.net.URL;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginInit {
    private static final ThreadLocal<PluginInit> NEXT = new ThreadLocal<>();

    public final Server server;
    public final PluginDescriptionFile description;
    public final File dataFolder;
    /** The jar, or the class path folder the plugin.yml came from. */
    public final File file;
    /** The folder of plugin.yml: the plugin's resources are looked up relative to it. */
    public final URL resources;
    Plugin plugin;
    Consumer<Boolean> enabler;

    PluginInit(Server server, PluginDescriptionFile description, File dataFolder, File file, URL resources) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.resources = resources;
    }

    /** Called by the JavaPlugin constructor; enabler switches the plugin on or off (JavaPlugin.setEnabled). */
    public static PluginInit take(Plugin plugin, Consumer<Boolean> enabler) {
        PluginInit init = NEXT.get();
        if (init == null) throw new IllegalStateException("JavaPlugin requires to be created by the server's plugin loader");
        NEXT.remove();
        init.plugin = plugin;
        init.enabler = enabler;
        return init;
    }

    /** Creates the plugin's main class with this handshake in place. */
    Plugin create(Class<?> main) throws ReflectiveOperationException {
        NEXT.set(this);
        try {
            Object made = main.getDeclaredConstructor().newInstance();
            if (!(made instanceof Plugin) || plugin != made) throw new IllegalStateException("main class " + main.getName() + " does not extend JavaPlugin");
            return plugin;
        } finally {
            NEXT.remove();
        }
    }
}
