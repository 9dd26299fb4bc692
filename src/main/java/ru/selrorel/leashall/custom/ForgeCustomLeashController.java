/*
 * Moves players, boats and minecarts toward their leash holder like a spring with slack. getTuning
 * picks a Tuning for each kind of entity and returns null for any other, which makes shouldBreak
 * false and tick a no-op. tick leaves the entity alone within slackDistance, pulls with
 * pullStrength beyond it and with strongPullStrength past strongPullDistance. It blends the pull
 * into the existing motion scaled by movementDamping and caps the result at maxSpeed. shouldBreak
 * compares squared distances against breakDistance.
 */
package ru.selrorel.leashall.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

public final class ForgeCustomLeashController {
    /**
     * For players, pulling starts beyond 3 blocks, turns strong beyond 8, and the leash breaks
     * beyond 16.
     */
    private static final Tuning PLAYER_TUNING = new Tuning(
            3.0D,
            8.0D,
            16.0D,
            0.10D,
            0.16D,
            0.90D,
            0.10D,
            0.75D
    );

    private static final Tuning VEHICLE_TUNING = new Tuning(
            4.0D,
            9.0D,
            18.0D,
            0.08D,
            0.14D,
            0.85D,
            0.04D,
            0.65D
    );

    private ForgeCustomLeashController() {
    }

    public static boolean shouldApply(Entity entity) {
        return ForgeCustomLeashData.isSupportedTarget(entity);
    }

    public static boolean shouldBreak(Entity entity, Vec3 holderAnchor) {
        Tuning tuning = getTuning(entity);
        // Compares squared values: for a player the break threshold is 16 * 16 = 256, so a squared
        // distance of 257 to the holder anchor breaks the leash.
        return tuning != null && entity.m_20182_().m_82557_(holderAnchor) > tuning.breakDistance() * tuning.breakDistance();
    }

    public static void tick(Entity entity, Vec3 holderAnchor) {
        Tuning tuning = getTuning(entity);
        if (tuning == null || !entity.m_6084_()) {
            return;
        }

        Vec3 entityAnchor = getAnchor(entity);
        Vec3 delta = holderAnchor.m_82546_(entityAnchor);
        double distance = delta.m_82553_();
        // The 0.0001 guard keeps the direction from being taken on a near-zero vector, even if a
        // slackDistance were set to zero.
        if (distance <= tuning.slackDistance() || distance <= 0.0001D) {
            return;
        }

        Vec3 dir = delta.m_82541_();
        // For a player 10 blocks from the anchor the strength is 0.16, at 5 blocks it is 0.10, and
        // at 2 blocks tick has already returned.
        double strength = distance > tuning.strongPullDistance() ? tuning.strongPullStrength() : tuning.pullStrength();
        // When m_20096_ is false, the vertical term is a fixed 0.02 instead of the tuning's
        // verticalStrength.
        double verticalBoost = entity.m_20096_() ? tuning.verticalStrength() : 0.02D;

        Vec3 motion = entity.m_20184_()
                .m_82490_(tuning.movementDamping())
                .m_82520_(dir.f_82479_ * strength, dir.f_82480_ * strength + verticalBoost, dir.f_82481_ * strength);
        entity.m_20256_(clamp(motion, tuning.maxSpeed()));
        entity.f_19864_ = true;
        entity.f_19789_ = 0.0F;
    }

    public static Vec3 getAnchor(Entity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    public static Vec3 getFenceAnchor(BlockPos fencePos) {
        return Vec3.m_82512_(fencePos).m_82520_(0.0D, 0.2D, 0.0D);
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

    /**
     * Motion at or under maxSpeed passes unchanged; longer motion is replaced by m_82541_() scaled
     * with m_82490_(maxSpeed).
     */
    private static Vec3 clamp(Vec3 motion, double maxSpeed) {
        double length = motion.m_82553_();
        if (length <= maxSpeed) {
            return motion;
        }

        return motion.m_82541_().m_82490_(maxSpeed);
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
