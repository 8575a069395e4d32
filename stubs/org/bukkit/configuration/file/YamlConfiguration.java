// Stand-in for the Bukkit/Spigot server API: a configuration parsed from a UTF-8 YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<?, ?> root) { super(root); }

    /** A missing or unreadable file gives an empty configuration, so every getter falls back to its default. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            return new YamlConfiguration(data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap());
        } catch (IOException e) {
            return new YamlConfiguration(Collections.emptyMap());
        }
    }
}
