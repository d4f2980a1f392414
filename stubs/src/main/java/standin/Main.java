// Stands in for the start of a Paper server (its main class): a server folder with plugins/, the console on standard input; also starts a server inside a test's JVM.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.plugin.PluginDescriptionFile;

public final class Main {
    /**
     * Main classes of the stand-in plugins that live in stubs/ and start with every server unless
     * "--without <Name>" is given. Each one's plugin.yml sits next to it (same package folder);
     * without one it is named after its class, version 1.0.
     */
    static final List<String> BUILT_IN = List.of("standin.plugins.PlaceholderAPI", "standin.plugins.Vault", "standin.plugins.Votifier", "standin.plugins.FlareCore");

    private Main() { }

    /**
     * java standin.Main [--dir FOLDER] [--without NAME]... [--stats PORT] [--web-editor PORT] : runs until
     * `stop` or the end of input. --stats and --web-editor start the stand-in services on 127.0.0.1 (port 0:
     * any free one) and point the plugin at them through flaretokens.stats.url and flaretokens.web.url.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(".");
        Set<String> without = new HashSet<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = new File(args[++i]);
            else if (args[i].equals("--without") && i + 1 < args.length) without.add(args[++i].toLowerCase(Locale.ROOT));
            else if (args[i].equals("--stats") && i + 1 < args.length) {
                int port = standin.services.StatsService.start(Integer.parseInt(args[++i])).port();
                System.setProperty("flaretokens.stats.url", "http://127.0.0.1:" + port + "/v1/report");
                System.out.println("Stats service on http://127.0.0.1:" + port + "/v1/report");
            } else if (args[i].equals("--web-editor") && i + 1 < args.length) {
                int port = standin.services.WebEditorService.start(Integer.parseInt(args[++i])).port();
                System.setProperty("flaretokens.web.url", "http://127.0.0.1:" + port + "/v1");
                System.out.println("Web editor service on http://127.0.0.1:" + port + "/v1");
            } else throw new IllegalArgumentException("Usage: standin.Main [--dir FOLDER] [--without PLUGIN]... [--stats PORT] [--web-editor PORT] (got " + Arrays.toString(args) + ")");
        }
        StandInServer server = new StandInServer(dir, false, true);
        server.start(find(server, without, false));
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) server.queue(line);
            } catch (Exception ignored) {
                // the end of input stops the server like `stop`
            }
            server.queue("stop");
        }, "Console input");
        input.setDaemon(true);
        input.start();
        server.awaitStop();
        System.exit(0);
    }

    /**
     * Starts a server in this JVM, in the given folder: the built-in stand-in plugins, the jars of
     * its plugins/ folder and, when asked, the plugin whose plugin.yml is on the class path (a
     * plugin's own tests), less the built-in plugins named in without. Time stands still until
     * run, ticks or until move it.
     */
    public static StandInServer startInProcess(File dir, boolean loadClasspathPlugin, String... without) {
        StandInServer server = new StandInServer(dir, true, Boolean.getBoolean("standin.echo"));
        Set<String> skip = new HashSet<>();
        for (String name : without) skip.add(name.toLowerCase(Locale.ROOT));
        server.start(find(server, skip, loadClasspathPlugin));
        return server;
    }

    private static List<StandInPluginManager.Candidate> find(StandInServer server, Set<String> without, boolean classpath) {
        StandInPluginManager pm = server.plugins();
        List<StandInPluginManager.Candidate> found = new ArrayList<>();
        ClassLoader own = Main.class.getClassLoader();
        for (String main : BUILT_IN) {
            try {
                String folder = main.substring(0, main.lastIndexOf('.') + 1).replace('.', '/');
                URL yml = own.getResource(folder + "plugin.yml");
                StandInPluginManager.Candidate c = yml != null ? pm.resource(yml, own)
                        : new StandInPluginManager.Candidate(new PluginDescriptionFile(main.substring(main.lastIndexOf('.') + 1), "1.0", main),
                                null, own.getResource(folder), own);
                if (!without.contains(c.description.getName().toLowerCase(Locale.ROOT))) found.add(c);
            } catch (Exception e) {
                server.getLogger().severe("Could not read the built-in plugin " + main + ": " + e);
            }
        }
        if (classpath) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                Enumeration<URL> ymls = cl.getResources("plugin.yml");
                if (!ymls.hasMoreElements()) throw new IllegalStateException("No plugin.yml on the class path");
                found.add(pm.resource(ymls.nextElement(), cl));
            } catch (Exception e) {
                throw new IllegalStateException("Could not read the plugin.yml on the class path", e);
            }
        }
        File[] jars = server.pluginsFolder().listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    found.add(pm.jar(jar));
                } catch (Exception e) {
                    server.getLogger().severe("Could not load '" + jar + "' in folder '" + server.pluginsFolder() + "': " + e.getMessage());
                }
            }
        }
        return found;
    }
}
