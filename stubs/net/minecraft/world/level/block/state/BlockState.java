// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean is(TagKey<Block> tag) {
        return block.isIn(tag);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }
}
