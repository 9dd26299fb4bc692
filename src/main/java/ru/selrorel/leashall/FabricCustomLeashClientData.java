/*
 * Looks up, on the client, the live holder behind an entity's stored custom leash, using only the
 * entities the client is rendering and the client's own block states. Unlike the server-side
 * FabricCustomLeashData.resolve, it never clears stored state and never creates knots, so any
 * holder it cannot find just yields a NONE result.
 */
package ru.selrorel.leashall;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;

public final class FabricCustomLeashClientData {
    private FabricCustomLeashClientData() {
    }

    public static FabricCustomLeashData.HolderResolution resolve(ClientLevel level, Entity entity) {
        FabricCustomLeashData.CustomHolderType holderType = FabricCustomLeashData.getHolderType(entity);
        if (holderType == FabricCustomLeashData.CustomHolderType.NONE) {
            return FabricCustomLeashData.HolderResolution.none();
        }

        if (holderType == FabricCustomLeashData.CustomHolderType.ENTITY) {
            UUID uuid = FabricCustomLeashData.getHolderUuid(entity);
            if (uuid == null) {
                return FabricCustomLeashData.HolderResolution.none();
            }

            // A holder outside the rendered entities, or one that is no longer alive, gives NONE
            // here while the stored leash fields stay untouched.
            for (Entity candidate : level.entitiesForRendering()) {
                if (candidate.getUUID().equals(uuid) && candidate.isAlive()) {
                    return FabricCustomLeashData.HolderResolution.forEntity(candidate);
                }
            }
            return FabricCustomLeashData.HolderResolution.none();
        }

        BlockPos fencePos = FabricCustomLeashData.getFencePos(entity);
        if (fencePos == null || !level.getBlockState(fencePos).is(BlockTags.FENCES)) {
            return FabricCustomLeashData.HolderResolution.none();
        }

        // A fence holder needs both a block still in the fences tag and an existing knot entity at
        // exactly that position.
        LeashFenceKnotEntity knot = FabricCustomLeashData.findKnot(level, fencePos);
        return knot == null ? FabricCustomLeashData.HolderResolution.none() : FabricCustomLeashData.HolderResolution.forFence(knot, fencePos);
    }
}
