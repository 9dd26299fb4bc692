// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> FENCES = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("fences"));

    private BlockTags() {
    }
}
