// Plain stand-in for NeoForge, written from LeashAll's calls; not NeoForge's code.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /**
     * Fills in what is missing or wrong with defaults; true when anything changed.
     */
    boolean correct(CommentedConfig config);

    void acceptConfig(CommentedConfig config);
}
