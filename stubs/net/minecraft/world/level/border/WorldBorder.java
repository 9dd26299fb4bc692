// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}
