/*
 * Drives the movement of leashed mobs of chosen types. getProfile maps an entity type to a
 * profile, and getTuning maps that profile to fixed constants. Each tick, tickLeashedMob measures
 * from the mob's mid-height to 60% of the holder's height and does nothing inside the slack
 * distance. Jumping mobs get a horizontal push plus a hop while on the ground, and other profiles
 * get a full 3D pull. In both cases the old velocity is damped, the pull is added and the result
 * is capped at maxSpeed. shouldBreakLeash compares the same mobs against breakDistance.
 */
package ru.selrorel.leashall;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Applies custom follow motion for leashed mobs that are otherwise awkward to lead natively.
 */
public final class LeashFollowController {
    /**
     * The arguments follow the record order: slack 3, stronger pull beyond 8, break beyond 16,
     * pull 0.14 or 0.24, damping 0.75, speed cap 0.8 and vertical scale 1.0.
     */
    private static final LeashFollowTuning LIGHT_FLYING_TUNING = new LeashFollowTuning(
            3.0D, 8.0D, 16.0D,
            0.14D, 0.24D,
            0.75D, 0.8D, 1.0D
    );
    private static final LeashFollowTuning HEAVY_FLYING_TUNING = new LeashFollowTuning(
            4.0D, 10.0D, 20.0D,
            0.10D, 0.18D,
            0.80D, 0.90D, 0.85D
    );
    /**
     * For jumping, verticalStrength 0.18 is the upward push added while the mob is on the ground,
     * not a scale on the direction.
     */
    private static final LeashFollowTuning JUMPING_TUNING = new LeashFollowTuning(
            3.0D, 8.0D, 16.0D,
            0.10D, 0.18D,
            0.72D, 0.65D, 0.18D
    );
    private static final LeashFollowTuning BOSS_HEAVY_TUNING = new LeashFollowTuning(
            6.0D, 14.0D, 28.0D,
            0.08D, 0.14D,
            0.84D, 1.05D, 0.75D
    );

    /**
     * Found on the first ground check and reused by every later call.
     */
    private static Method onGroundMethod;

    private LeashFollowController() {
    }

    /**
     * This is true only for the entity types that getProfile lists.
     */
    public static boolean shouldApplyCustomFollow(Mob mob) {
        return getProfile(mob) != null;
    }

    /**
     * Types with no profile get a null tuning here, so this never breaks their leash. A ghast
     * breaks beyond 20 blocks, which is a squared distance of 400.
     */
    public static boolean shouldBreakLeash(Mob mob, Entity leashHolder) {
        LeashFollowTuning tuning = getTuning(mob);
        return tuning != null && mob.distanceToSqr(leashHolder) > tuning.breakDistance() * tuning.breakDistance();
    }

    public static void tickLeashedMob(Mob mob, Entity leashHolder) {
        LeashFollowProfile profile = getProfile(mob);
        LeashFollowTuning tuning = getTuning(profile);
        if (profile == null || tuning == null || !mob.isAlive() || !leashHolder.isAlive()) {
            return;
        }

        Vec3 holderAnchor = leashHolder.position().add(0.0D, leashHolder.getBbHeight() * 0.6D, 0.0D);
        Vec3 mobAnchor = mob.position().add(0.0D, mob.getBbHeight() * 0.5D, 0.0D);
        Vec3 pullVector = holderAnchor.subtract(mobAnchor);
        double distance = pullVector.length();
        // The 0.0001 check prevents normalizing a near-zero vector when the slack distance does
        // not already cover it.
        if (distance <= tuning.slackDistance() || distance <= 0.0001D) {
            return;
        }

        if (profile == LeashFollowProfile.JUMPING) {
            applyJumpingPull(mob, pullVector, distance, tuning);
            return;
        }

        applyFlyingPull(mob, pullVector, distance, tuning);
    }

    public static LeashFollowProfile getProfile(Mob mob) {
        EntityType<?> type = mob.getType();
        // Every other type gets null, which each public method here treats as no custom follow.
        if (type == EntityTypes.SLIME || type == EntityTypes.MAGMA_CUBE) {
            return LeashFollowProfile.JUMPING;
        }
        if (type == EntityTypes.GHAST || type == EntityTypes.BLAZE) {
            return LeashFollowProfile.HEAVY_FLYING;
        }
        if (type == EntityTypes.ENDER_DRAGON) {
            return LeashFollowProfile.BOSS_HEAVY;
        }
        if (type == EntityTypes.BAT
                || type == EntityTypes.BEE
                || type == EntityTypes.ALLAY
                || type == EntityTypes.PHANTOM
                || type == EntityTypes.SQUID
                || type == EntityTypes.GLOW_SQUID) {
            return LeashFollowProfile.LIGHT_FLYING;
        }
        return null;
    }

    public static LeashFollowTuning getTuning(Mob mob) {
        return getTuning(getProfile(mob));
    }

    public static LeashFollowTuning getTuning(LeashFollowProfile profile) {
        if (profile == null) {
            return null;
        }

        // The switch covers all four enum constants, so it needs no default case.
        return switch (profile) {
            case LIGHT_FLYING -> LIGHT_FLYING_TUNING;
            case HEAVY_FLYING -> HEAVY_FLYING_TUNING;
            case JUMPING -> JUMPING_TUNING;
            case BOSS_HEAVY -> BOSS_HEAVY_TUNING;
        };
    }

    private static void applyFlyingPull(Mob mob, Vec3 pullVector, double distance, LeashFollowTuning tuning) {
        Vec3 direction = pullVector.normalize();
        // Example: a light flyer 10 blocks away is past 8, so strength is 0.24. A direction of
        // (0.6, 0.8, 0) gives a pull of (0.144, 0.192, 0), which is added to the current velocity
        // after it is scaled by 0.75.
        double strength = distance > tuning.strongPullDistance() ? tuning.strongPullStrength() : tuning.pullStrength();
        Vec3 pull = new Vec3(
                direction.x * strength,
                direction.y * strength * tuning.verticalStrength(),
                direction.z * strength
        );
        Vec3 updatedMovement = mob.getDeltaMovement()
                .scale(tuning.movementDamping())
                .add(pull);
        mob.setDeltaMovement(clamp(updatedMovement, tuning.maxSpeed()));
        // This resets on each pulled tick, so fall distance does not build up while the mob is
        // being dragged.
        mob.fallDistance = 0.0D;
    }

    private static void applyJumpingPull(Mob mob, Vec3 pullVector, double distance, LeashFollowTuning tuning) {
        Vec3 horizontal = new Vec3(pullVector.x, 0.0D, pullVector.z);
        // If the holder is almost straight above or below, there is no horizontal direction, so no
        // push or hop is applied.
        if (horizontal.lengthSqr() <= 0.0001D) {
            return;
        }

        Vec3 direction = horizontal.normalize();
        double strength = distance > tuning.strongPullDistance() ? tuning.strongPullStrength() : tuning.pullStrength();
        // A slime on the ground gets an upward push of 0.18, and in the air it gets only 0.02.
        double yBoost = isOnGroundCompat(mob) ? tuning.verticalStrength() : 0.02D;
        Vec3 updatedMovement = mob.getDeltaMovement()
                .scale(tuning.movementDamping())
                .add(direction.x * strength, yBoost, direction.z * strength);
        mob.setDeltaMovement(clamp(updatedMovement, tuning.maxSpeed()));
    }

    private static boolean isOnGroundCompat(Mob mob) {
        try {
            if (onGroundMethod == null) {
                onGroundMethod = resolveOnGroundMethod();
                // setAccessible is called once, at the time the method is first cached.
                onGroundMethod.setAccessible(true);
            }
            return (Boolean) onGroundMethod.invoke(mob);
        } catch (ReflectiveOperationException exception) {
            // A reflection failure becomes an unchecked exception that leaves the tick call.
            throw new IllegalStateException("Unable to query mob ground state for leash follow.", exception);
        }
    }

    private static Method resolveOnGroundMethod() throws NoSuchMethodException {
        try {
            // If neither name exists, the second NoSuchMethodException goes up to isOnGroundCompat
            // and is wrapped there.
            return Entity.class.getMethod("onGround");
        } catch (NoSuchMethodException ignored) {
            return Entity.class.getMethod("isOnGround");
        }
    }

    /**
     * Example: movement of (0.6, 0.8, 0) has length 1.0, and with a cap of 0.8 it becomes (0.48,
     * 0.64, 0), keeping the direction but shortening it.
     */
    private static Vec3 clamp(Vec3 movement, double maxLength) {
        double length = movement.length();
        if (length <= maxLength) {
            return movement;
        }
        return movement.normalize().scale(maxLength);
    }
}
