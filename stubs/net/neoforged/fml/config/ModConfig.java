// Plain stand-in for NeoForge, written from LeashAll's calls; not NeoForge's code.
package net.neoforged.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * One registered config and its TOML file, "modid-type.toml" in the config folder.
 */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase() + ".toml";
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Reads the file (written with the defaults when absent or incomplete) and hands its values to
     * the spec.
     */
    public void load(Path configDir) throws java.io.IOException {
        Path file = configDir.resolve(fileName);
        Files.createDirectories(configDir);
        CommentedConfig config = Files.exists(file)
            ? TomlFormat.instance().createParser().parse(file, (path, format) -> false)
            : TomlFormat.newConfig(java.util.LinkedHashMap::new);
        if (spec.correct(config)) {
            TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
        }
        spec.acceptConfig(config);
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
