/*
 * Pulls a leashed player, boat or minecart toward its holder's anchor like a spring, and decides
 * when the leash snaps. Players and vehicles each use one fixed Tuning; for any other entity
 * getTuning returns null, so shouldBreak is false and tick does nothing. Entity anchors sit at
 * mid-height, for example 0.9 above the feet for a 1.8-tall box, and fence anchors sit 0.2 above
 * the block center.
 */
package ru.selrorel.leashall;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.phys.Vec3;

public final class FabricCustomLeashController {
    /**
     * Players go slack within 3 blocks, pull harder past 8 and snap past 16; vehicles use 4, 9 and
     * 18, with weaker pull and lift.
     */
    private static final Tuning PLAYER_TUNING = new Tuning(3.0D, 8.0D, 16.0D, 0.10D, 0.16D, 0.90D, 0.10D, 0.75D);
    private static final Tuning VEHICLE_TUNING = new Tuning(4.0D, 9.0D, 18.0D, 0.08D, 0.14D, 0.85D, 0.04D, 0.65D);

    private FabricCustomLeashController() {
    }

    public static boolean shouldBreak(Entity entity, Vec3 holderAnchor) {
        Tuning tuning = getTuning(entity);
        // Squared distances avoid a square root: a player snaps once the squared distance from its
        // feet to the anchor exceeds 256.
        return tuning != null && entity.position().distanceToSqr(holderAnchor) > tuning.breakDistance() * tuning.breakDistance();
    }

    public static void tick(Entity entity, Vec3 holderAnchor) {
        Tuning tuning = getTuning(entity);
        if (tuning == null) {
            return;
        }

        if (!entity.isAlive()) {
            return;
        }

        Vec3 entityAnchor = getAnchor(entity);
        Vec3 pullVector = holderAnchor.subtract(entityAnchor);
        double distance = pullVector.length();
        // The tiny cutoff also keeps normalize from being applied to a near-zero vector.
        if (distance <= tuning.slackDistance() || distance <= 1.0E-4D) {
            return;
        }

        Vec3 direction = pullVector.normalize();
        // A player on the ground 10 blocks away gets 10 > 8, so strength 0.16 and lift 0.10, added
        // after the old velocity is scaled to 90%.
        double strength = distance > tuning.strongPullDistance() ? tuning.strongPullStrength() : tuning.pullStrength();
        double yBoost = entity.onGround() ? tuning.verticalStrength() : 0.02D;
        Vec3 updatedMovement = entity.getDeltaMovement()
                .scale(tuning.movementDamping())
                .add(direction.x * strength, direction.y * strength + yBoost, direction.z * strength);
        // clamp rescales an over-long result to maxSpeed, so a length-1.5 vector becomes 0.75 for
        // a player.
        entity.setDeltaMovement(clamp(updatedMovement, tuning.maxSpeed()));
        // hurtMarked has the server send the new velocity to clients; zeroing fallDistance stops
        // the pull from building up fall damage.
        entity.hurtMarked = true;
        entity.fallDistance = 0.0D;
    }

    public static Vec3 getAnchor(Entity entity) {
        return entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
    }

    public static Vec3 getFenceAnchor(BlockPos fencePos) {
        return Vec3.atCenterOf(fencePos).add(0.0D, 0.2D, 0.0D);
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
