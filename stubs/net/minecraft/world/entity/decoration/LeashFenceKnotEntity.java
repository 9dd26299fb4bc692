// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LeashFenceKnotEntity extends BlockAttachedEntity {
    public LeashFenceKnotEntity(Level level, BlockPos pos) {
        super(EntityTypes.LEASH_KNOT, level, pos);
        setPos(pos.getX() + 0.5, pos.getY() + 0.375, pos.getZ() + 0.5);
    }

    /**
     * The knot already on this fence, or a new one added to the level.
     */
    public static LeashFenceKnotEntity getOrCreateKnot(Level level, BlockPos pos) {
        AABB box = new AABB(pos.getX() - 1.0, pos.getY() - 1.0, pos.getZ() - 1.0, pos.getX() + 1.0, pos.getY() + 1.0, pos.getZ() + 1.0);
        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, box)) {
            if (knot.getPos().equals(pos)) {
                return knot;
            }
        }
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(level, pos);
        level.addFreshEntity(knot);
        return knot;
    }

    /**
     * The stand-in plays no sound.
     */
    public void playPlacementSound() {
    }
}
