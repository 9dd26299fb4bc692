/*
 * Moves mobs that a player is leading onto a fence knot at a block position, and returns how many
 * moved. It reuses a knot found at that position, or creates one only when the first mob passes
 * the distance check. If no mob moved, it discards an existing knot that no longer holds any mob.
 */
package ru.selrorel.leashall;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves leashes held by a player onto a fence knot.
 */
public final class LeashFenceBindingHelper {
    /**
     * This is squared before it is compared with distanceToSqr, so the limit is 144 in squared
     * blocks.
     */
    private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0D;

    private LeashFenceBindingHelper() {
    }

    public static int bindPlayerLeashesToFence(Player player, Level level, BlockPos pos) {
        LeashFenceKnotEntity knot = findKnot(level, pos);
        // The 32-wide box reaches 16 blocks each way from the fence centre, past the 12-block
        // attach limit, so canAttachToFence does the final distance filtering.
        List<Mob> leashables = level.getEntitiesOfClass(Mob.class, AABB.ofSize(Vec3.atCenterOf(pos), 32.0D, 32.0D, 32.0D));
        int moved = 0;

        for (Mob mob : leashables) {
            if (!mob.isLeashed() || mob.getLeashHolder() != player) {
                continue;
            }
            if (!canAttachToFence(mob, knot, level, pos)) {
                continue;
            }
            // The knot is created only once a mob qualifies, so a click with no eligible mobs
            // places no knot and plays no sound.
            if (knot == null) {
                knot = LeashFenceKnotEntity.getOrCreateKnot(level, pos);
                knot.playPlacementSound();
            }
            mob.setLeashedTo(knot, true);
            // A mob counts only if the knot is its holder when read back after the call, so moved
            // reflects leashes that actually changed hands.
            if (mob.getLeashHolder() == knot) {
                moved++;
            }
        }

        if (moved > 0) {
            level.gameEvent(GameEvent.BLOCK_ATTACH, pos, GameEvent.Context.of(player));
            return moved;
        }

        // This covers a knot that was there before the call, or one created above when no mob
        // ended up held by it.
        if (knot != null && !hasLeashedMobs(knot, level)) {
            knot.discard();
        }
        return 0;
    }

    private static boolean canAttachToFence(Mob mob, LeashFenceKnotEntity existingKnot, Level level, BlockPos pos) {
        // With no knot yet, a new knot entity at pos, which is not added to the level here, only
        // serves as the reference point for the distance.
        Entity holder = existingKnot != null ? existingKnot : new LeashFenceKnotEntity(level, pos);
        if (mob == holder) {
            return false;
        }
        return mob.distanceToSqr(holder) <= MAX_FENCE_ATTACH_DISTANCE * MAX_FENCE_ATTACH_DISTANCE;
    }

    private static LeashFenceKnotEntity findKnot(Level level, BlockPos pos) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        // The box reaches one block each way from the block's corner coordinates, and the loop
        // then keeps only a knot whose block position matches exactly.
        AABB searchBox = new AABB(x - 1.0D, y - 1.0D, z - 1.0D, x + 1.0D, y + 1.0D, z + 1.0D);

        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, searchBox)) {
            if (knot.getPos().equals(pos)) {
                return knot;
            }
        }
        return null;
    }

    private static boolean hasLeashedMobs(LeashFenceKnotEntity knot, Level level) {
        // The search reaches 32 blocks around the knot, wider than the box used to collect mobs in
        // bindPlayerLeashesToFence.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, knot.getBoundingBox().inflate(32.0D))) {
            if (mob.isLeashed() && mob.getLeashHolder() == knot) {
                return true;
            }
        }
        return false;
    }
}
