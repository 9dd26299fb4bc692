/*
 * Records and reads custom leash state for players, boats and minecarts in each entity's
 * persistent data. The state lives in one compound under ROOT_TAG, holding a HolderType name plus
 * either the holder's UUID or the fence coordinates. Writing a new leash replaces the whole
 * compound, so a target has at most one holder. resolve turns the stored record into a live holder
 * on the server, searching every level for an entity holder, or finding or creating a knot at a
 * fence. The isHeldBy methods and clear query and end leashes against the same record.
 */
package ru.selrorel.leashall.custom;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ForgeCustomLeashData {
    private static final String ROOT_TAG = "LeashAllCustomLeash";
    private static final String HOLDER_TYPE_TAG = "HolderType";
    private static final String HOLDER_UUID_TAG = "HolderUuid";
    private static final String FENCE_X_TAG = "FenceX";
    private static final String FENCE_Y_TAG = "FenceY";
    private static final String FENCE_Z_TAG = "FenceZ";
    /**
     * Fence leashes are refused when the target is more than 12 blocks from the fence centre,
     * checked against the squared value 144.
     */
    private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0D;

    private ForgeCustomLeashData() {
    }

    public static boolean isSupportedTarget(Entity entity) {
        return entity instanceof Player || entity instanceof Boat || entity instanceof AbstractMinecart;
    }

    public static boolean isLeashed(Entity entity) {
        return getHolderType(entity) != CustomHolderType.NONE;
    }

    /**
     * A missing compound, or a HolderType string that byName does not recognise, reads as NONE, so
     * a damaged record counts as not leashed.
     */
    public static CustomHolderType getHolderType(Entity entity) {
        final CompoundTag root = entity.getPersistentData().m_128469_(ROOT_TAG);
        // 10 is the NBT compound tag type
        if (!entity.getPersistentData().m_128425_(ROOT_TAG, 10)) {
            return CustomHolderType.NONE;
        }
        return CustomHolderType.byName(root.m_128461_(HOLDER_TYPE_TAG));
    }

    public static UUID getHolderUuid(Entity entity) {
        final CompoundTag root = getRoot(entity);
        // Returns null when no UUID is stored, which is the case for fence records.
        return root.m_128403_(HOLDER_UUID_TAG) ? root.m_128342_(HOLDER_UUID_TAG) : null;
    }

    /**
     * All three coordinates must be present as ints; a record missing any of them yields null
     * rather than a partial position.
     */
    public static BlockPos getFencePos(Entity entity) {
        final CompoundTag root = getRoot(entity);
        // 3 is the NBT int tag type
        if (!root.m_128425_(FENCE_X_TAG, 3)
                || !root.m_128425_(FENCE_Y_TAG, 3)
                || !root.m_128425_(FENCE_Z_TAG, 3)) {
            return null;
        }

        return new BlockPos(root.m_128451_(FENCE_X_TAG), root.m_128451_(FENCE_Y_TAG), root.m_128451_(FENCE_Z_TAG));
    }

    public static void leashToEntity(Entity entity, Entity holder) {
        // Unsupported targets are left untouched, and a holder that is the target itself is
        // ignored, so an entity cannot hold its own leash.
        if (!isSupportedTarget(entity) || holder == entity) {
            return;
        }

        // A fresh compound replaces any earlier record, including the coordinates from a previous
        // fence leash.
        final CompoundTag root = new CompoundTag();
        root.m_128359_(HOLDER_TYPE_TAG, CustomHolderType.ENTITY.serializedName());
        root.m_128362_(HOLDER_UUID_TAG, holder.m_20148_());
        entity.getPersistentData().m_128365_(ROOT_TAG, root);
    }

    public static boolean leashToFence(Entity entity, Level level, BlockPos fencePos) {
        if (!isSupportedTarget(entity)) {
            return false;
        }

        final Vec3 fenceCenter = Vec3.m_82512_(fencePos);
        // For example, a target at squared distance 150 from the centre, about 12.2 blocks, is
        // refused, while 144 is accepted.
        if (entity.m_20182_().m_82557_(fenceCenter) > MAX_FENCE_ATTACH_DISTANCE * MAX_FENCE_ATTACH_DISTANCE) {
            return false;
        }

        // A knot entity from m_31844_ is set up at the fence before the record is written, which
        // gives findKnot an entity to locate later.
        final LeashFenceKnotEntity knot = LeashFenceKnotEntity.m_31844_(level, fencePos);
        knot.m_7084_();

        final CompoundTag root = new CompoundTag();
        root.m_128359_(HOLDER_TYPE_TAG, CustomHolderType.FENCE.serializedName());
        root.m_128405_(FENCE_X_TAG, fencePos.m_123341_());
        root.m_128405_(FENCE_Y_TAG, fencePos.m_123342_());
        root.m_128405_(FENCE_Z_TAG, fencePos.m_123343_());
        entity.getPersistentData().m_128365_(ROOT_TAG, root);

        level.m_220407_(GameEvent.f_157791_, fencePos, GameEvent.Context.m_223717_(entity));
        return true;
    }

    public static void clear(Entity entity, boolean dropLead) {
        // If nothing is recorded there is nothing to remove and no lead is dropped, so calling
        // clear twice drops at most one lead.
        if (!isLeashed(entity)) {
            return;
        }

        entity.getPersistentData().m_128473_(ROOT_TAG);

        // The lead item is spawned only when dropLead is set and f_46443_ is false on the entity's
        // level.
        if (dropLead && !entity.m_9236_().f_46443_) {
            entity.m_19998_(Items.f_42655_);
        }
    }

    public static HolderResolution resolve(ServerLevel level, Entity entity) {
        CustomHolderType holderType = getHolderType(entity);
        if (holderType == CustomHolderType.NONE) {
            return HolderResolution.none();
        }

        if (holderType == CustomHolderType.ENTITY) {
            UUID holderUuid = getHolderUuid(entity);
            if (holderUuid == null) {
                return HolderResolution.none();
            }

            // Holders are looked up by UUID across every level returned by m_129785_, so a holder
            // in another level still resolves; a found holder whose m_6084_ is false is passed
            // over.
            for (ServerLevel candidateLevel : level.m_7654_().m_129785_()) {
                Entity holder = candidateLevel.m_8791_(holderUuid);
                if (holder != null && holder.m_6084_()) {
                    return HolderResolution.forEntity(holder);
                }
            }

            return HolderResolution.none();
        }

        BlockPos fencePos = getFencePos(entity);
        // A fence record resolves to none when its coordinates are incomplete or the block at
        // fencePos does not carry the BlockTags.f_13039_ tag.
        if (fencePos == null || !level.m_8055_(fencePos).m_204336_(BlockTags.f_13039_)) {
            return HolderResolution.none();
        }

        LeashFenceKnotEntity knot = findKnot(level, fencePos);
        // A missing knot is created again, so a fence leash survives the knot being gone as long
        // as the block still qualifies.
        if (knot == null) {
            knot = LeashFenceKnotEntity.m_31844_(level, fencePos);
        }

        return HolderResolution.forFence(knot, fencePos);
    }

    /**
     * Compares the stored UUID with the holder's m_20148_ value, which is the same value
     * leashToEntity writes.
     */
    public static boolean isHeldByEntity(Entity target, Entity holder) {
        return isSupportedTarget(target)
                && getHolderType(target) == CustomHolderType.ENTITY
                && holder.m_20148_().equals(getHolderUuid(target));
    }

    public static boolean isHeldByFence(Entity target, BlockPos fencePos) {
        BlockPos attachedFencePos = getFencePos(target);
        // A null fencePos argument always gives false.
        return isSupportedTarget(target)
                && getHolderType(target) == CustomHolderType.FENCE
                && fencePos != null
                && fencePos.equals(attachedFencePos);
    }

    public static LeashFenceKnotEntity findKnot(Level level, BlockPos fencePos) {
        final int x = fencePos.m_123341_();
        final int y = fencePos.m_123342_();
        final int z = fencePos.m_123343_();
        // The box reaches one unit either side of the block's integer coordinates, and knots
        // inside it are then matched on exact position, so knots on neighbouring fences are
        // excluded.
        final AABB searchBox = new AABB(x - 1.0D, y - 1.0D, z - 1.0D, x + 1.0D, y + 1.0D, z + 1.0D);

        for (LeashFenceKnotEntity knot : level.m_45976_(LeashFenceKnotEntity.class, searchBox)) {
            if (knot.m_31748_().equals(fencePos)) {
                return knot;
            }
        }

        return null;
    }

    private static CompoundTag getRoot(Entity entity) {
        return entity.getPersistentData().m_128469_(ROOT_TAG);
    }

    public enum CustomHolderType {
        NONE("none"),
        ENTITY("entity"),
        FENCE("fence");

        private final String serializedName;

        CustomHolderType(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return this.serializedName;
        }

        /**
         * Unknown or null names map to NONE instead of throwing, since equals with a null argument
         * returns false.
         */
        public static CustomHolderType byName(String serializedName) {
            for (CustomHolderType type : values()) {
                if (type.serializedName.equals(serializedName)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * Fence results carry the knot as entityHolder and set fencePos, entity results leave fencePos
     * null, and none() leaves both null.
     */
    public record HolderResolution(CustomHolderType holderType, Entity entityHolder, BlockPos fencePos) {
        public static HolderResolution none() {
            return new HolderResolution(CustomHolderType.NONE, null, null);
        }

        public static HolderResolution forEntity(Entity holder) {
            return new HolderResolution(CustomHolderType.ENTITY, holder, null);
        }

        public static HolderResolution forFence(Entity holder, BlockPos fencePos) {
            return new HolderResolution(CustomHolderType.FENCE, holder, fencePos);
        }
    }
}
