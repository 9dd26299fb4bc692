/*
 * Applies leash physics to players, boats and minecarts on each server tick. It decides when a
 * leash breaks, pulls the entity toward its holder's anchor, and computes anchor points for
 * entities and fences. The tuning is chosen by entity type. Any other entity gets no tuning, so it
 * is never pulled and never breaks.
 */
package ru.selrorel.leashall.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.phys.Vec3;

public final class NeoForgeCustomLeashController {
    /**
     * Arguments follow the record order. A player hangs slack up to 3 blocks, gets the strong pull
     * past 8 blocks, and breaks loose past 16 blocks.
     */
    private static final Tuning PLAYER_TUNING = new Tuning(3.0, 8.0, 16.0, 0.10, 0.16, 0.9, 0.10, 0.75);
    private static final Tuning VEHICLE_TUNING = new Tuning(4.0, 9.0, 18.0, 0.08, 0.14, 0.85, 0.04, 0.65);

    private NeoForgeCustomLeashController() {
    }

    public static boolean shouldBreak(Entity entity, Vec3 holderAnchor) {
        Tuning tuning = getTuning(entity);
        // Distance is measured from the entity's feet, not its anchor, and squares are compared. A
        // player 17 blocks away gives 289 > 256, so the leash breaks.
        return tuning != null && entity.position().distanceToSqr(holderAnchor) > tuning.breakDistance() * tuning.breakDistance();
    }

    public static void tick(Entity entity, Vec3 holderAnchor) {
        Tuning tuning = getTuning(entity);
        if (tuning == null || !entity.isAlive()) {
            return;
        }

        Vec3 entityAnchor = getAnchor(entity);
        Vec3 pullVector = holderAnchor.subtract(entityAnchor);
        double distance = pullVector.length();
        // There is no pull inside the slack radius. The 0.0001 guard keeps normalize from running
        // on a zero-length vector.
        if (distance <= tuning.slackDistance() || distance <= 0.0001) {
            return;
        }

        Vec3 direction = pullVector.normalize();
        // For a player 10 blocks away, 10 > 8 selects 0.16; at 5 blocks the pull is 0.10.
        double strength = distance > tuning.strongPullDistance()
            ? tuning.strongPullStrength()
            : tuning.pullStrength();
        // Grounded entities get the tuned lift so they can be dragged over the ground; airborne
        // ones get only a fixed 0.02.
        double yBoost = entity.onGround() ? tuning.verticalStrength() : 0.02;
        // The old velocity is damped, then the pull is added. A player at rest 10 blocks due east
        // on the ground gets x = 0.16 and y = 0.10.
        Vec3 updatedMovement = entity.getDeltaMovement()
            .scale(tuning.movementDamping())
            .add(direction.x * strength, (direction.y * strength) + yBoost, direction.z * strength);
        entity.setDeltaMovement(clamp(updatedMovement, tuning.maxSpeed()));
        entity.hurtMarked = true;
        // Resetting fall distance stops a pulled entity from collecting fall damage while it is
        // being dragged.
        entity.fallDistance = 0.0F;
    }

    public static Vec3 getAnchor(Entity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    public static Vec3 getFenceAnchor(BlockPos fencePos) {
        // A fence at (10, 64, 5) anchors at (10.5, 64.7, 5.5).
        return Vec3.atCenterOf(fencePos).add(0.0, 0.20, 0.0);
    }

    private static Tuning getTuning(Entity entity) {
        if (entity instanceof Player) {
            return PLAYER_TUNING;
        }
        if (entity instanceof Boat || entity instanceof AbstractMinecart) {
            return VEHICLE_TUNING;
        }
        return null;
    }

    private static Vec3 clamp(Vec3 movement, double maxSpeed) {
        double length = movement.length();
        if (length <= maxSpeed) {
            return movement;
        }
        // Keeps the direction and cuts the length to maxSpeed. For a player, a velocity of length
        // 1.5 becomes length 0.75.
        return movement.normalize().scale(maxSpeed);
    }

    private record Tuning(
        double slackDistance,
        double strongPullDistance,
        double breakDistance,
        double pullStrength,
        double strongPullStrength,
        double movementDamping,
        double verticalStrength,
        double maxSpeed
    ) {
    }
}
