// Stand-in of the Paper 1.21 server API type org.bukkit.configuration.file.YamlConfiguration, backed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() { }

    public YamlConfigurationOptions options() { return options; }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            LoaderOptions lo = new LoaderOptions();
            lo.setCodePointLimit(Integer.MAX_VALUE);
            data = new Yaml(new SafeConstructor(lo)).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.", e);
        }
        // Comments in the text, the header among them, are dropped here, while Bukkit's loader
        // reads the header back into options(), so a load followed by a save keeps it there.
        map.clear();
        if (data == null) return;
        if (!(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) set(String.valueOf(e.getKey()), standin.item.ItemYaml.in(e.getValue()));
    }

    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        o.setAllowUnicode(true);
        String body = map.isEmpty() ? "" : new Yaml(new Representer(o), o).dump(standin.item.ItemYaml.out(toMap()));
        if (options.header == null || options.header.isEmpty()) return body;
        StringBuilder h = new StringBuilder();
        for (String line : options.header.split("\n", -1)) h.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return h + "\n" + body;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (FileNotFoundException | NoSuchFileException e) {
            // a missing file gives an empty configuration, as on a server
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return y;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration y = new YamlConfiguration();
        try (BufferedReader r = new BufferedReader(reader)) {
            y.loadFromString(r.lines().collect(Collectors.joining("\n")));
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return y;
    }
}
