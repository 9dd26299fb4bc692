/*
 * Builds the server config spec for leash rules and keeps an immutable LeashAllSettings snapshot
 * of its values. The static block creates the Server value holders and SPEC from one builder, so
 * both describe the same keys. Until a Loading or Reloading event for SPEC arrives, settings()
 * returns defaults: allow list off, empty lists and a limit of -1. Each event rebuilds the whole
 * snapshot from the current values and swaps the field, so callers see one consistent set rather
 * than a mix of old and new values.
 */
package ru.selrorel.leashall.config;

import java.util.List;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class NeoForgeLeashConfig {
    public static final ModConfigSpec SPEC;

    private static final Server SERVER;
    /**
     * Volatile so that a snapshot swapped in by a config event is seen by threads that call
     * settings() afterwards; the record is replaced as a whole and never changed in place.
     */
    private static volatile LeashAllSettings settings;

    static {
        final Pair<Server, ModConfigSpec> configPair = new ModConfigSpec.Builder().configure(Server::new);
        SERVER = configPair.getLeft();
        SPEC = configPair.getRight();
        // These defaults match the define calls below, so the rules behave the same before the
        // first load as with an unedited file.
        settings = new LeashAllSettings(false, List.of(), List.of(), -1);
    }

    private NeoForgeLeashConfig() {
    }

    public static LeashAllSettings settings() {
        return settings;
    }

    public static void onLoad(ModConfigEvent.Loading event) {
        // Config events fire for every registered config, and this identity check stops other
        // specs from overwriting these settings.
        if (event.getConfig().getSpec() == SPEC) {
            settings = SERVER.toSettings();
        }
    }

    public static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            settings = SERVER.toSettings();
        }
    }

    /**
     * Accepts any String. Id and tag syntax is checked later, when NeoForgeLeashRules parses the
     * lists and logs and skips bad entries.
     */
    private static boolean isValidEntry(Object value) {
        return value instanceof String;
    }

    /**
     * Holds the live config handles; get() on each one reads the value currently loaded for SPEC.
     */
    private static final class Server {
        private final ModConfigSpec.BooleanValue useEntityAllowList;
        private final ModConfigSpec.ConfigValue<List<? extends String>> allowedEntities;
        private final ModConfigSpec.ConfigValue<List<? extends String>> blockedEntities;
        private final ModConfigSpec.IntValue maxLeashesPerPlayer;

        private Server(ModConfigSpec.Builder builder) {
            this.useEntityAllowList = builder
                    .comment(
                            "If true, only entities from allowedEntities can be leashed.",
                            "If false, every mob is allowed unless it appears in blockedEntities."
                    )
                    .translation("leashall.config.useEntityAllowList")
                    .worldRestart()
                    .define("useEntityAllowList", false);
            this.allowedEntities = builder
                    .comment(
                            "Entity ids or tags that are allowed when useEntityAllowList = true.",
                            "Examples: [\"minecraft:ghast\", \"minecraft:villager\", \"#c:bosses\"]"
                    )
                    .translation("leashall.config.allowedEntities")
                    .worldRestart()
                    .defineListAllowEmpty(List.of("allowedEntities"), List::of, NeoForgeLeashConfig::isValidEntry);
            this.blockedEntities = builder
                    .comment(
                            "Entity ids or tags that should always be blocked.",
                            "Examples: [\"minecraft:warden\", \"#minecraft:raiders\"]"
                    )
                    .translation("leashall.config.blockedEntities")
                    .worldRestart()
                    .defineListAllowEmpty(List.of("blockedEntities"), List::of, NeoForgeLeashConfig::isValidEntry);
            this.maxLeashesPerPlayer = builder
                    .comment(
                            "Maximum number of mobs one player may have leashed at the same time.",
                            "Set to -1 for unlimited leashes."
                    )
                    .translation("leashall.config.maxLeashesPerPlayer")
                    .worldRestart()
                    .defineInRange("maxLeashesPerPlayer", -1, -1, Integer.MAX_VALUE);
        }

        /**
         * List.copyOf gives the snapshot unmodifiable lists and throws if an element is null.
         */
        private LeashAllSettings toSettings() {
            return new LeashAllSettings(
                    this.useEntityAllowList.get(),
                    List.copyOf(this.allowedEntities.get()),
                    List.copyOf(this.blockedEntities.get()),
                    this.maxLeashesPerPlayer.get()
            );
        }
    }
}
