// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class Registries {
    /**
     * Keys here hold only a location, unlike the game's keys, which also name their parent
     * registry.
     */
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = new ResourceKey<>(Identifier.withDefaultNamespace("entity_type"));
    public static final ResourceKey<Registry<Block>> BLOCK = new ResourceKey<>(Identifier.withDefaultNamespace("block"));

    private Registries() {
    }
}
