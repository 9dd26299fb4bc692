/*
 * Adds three synced data entries to every player so a player can itself be leashed: the kind of
 * custom holder, the holder's UUID as text, and an optional fence position. The entries get their
 * defaults when the player's synced data is defined, and the interface getters and setters read
 * and write them through the player's entity data, which keeps them in step with clients.
 */
package ru.selrorel.leashall.mixin;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.selrorel.leashall.CustomLeashEntityAccess;
import ru.selrorel.leashall.FabricCustomLeashData;

@Mixin(Player.class)
public abstract class PlayerCustomLeashDataMixin implements CustomLeashEntityAccess {
    /**
     * The holder kind is stored as its enum ordinal in one byte, and the getter turns it back by
     * indexing values(), so the stored number depends on the enum's declaration order.
     */
    @Unique
    private static final EntityDataAccessor<Byte> LEASHALL$HOLDER_TYPE = SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    @Unique
    private static final EntityDataAccessor<String> LEASHALL$HOLDER_UUID = SynchedEntityData.defineId(Player.class, EntityDataSerializers.STRING);
    @Unique
    private static final EntityDataAccessor<Optional<BlockPos>> LEASHALL$FENCE_POS = SynchedEntityData.defineId(Player.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /**
     * Runs after vanilla defines its own entries; each accessor needs its slot defined here before
     * any get or set on it.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void leashall$defineSynchedData(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(LEASHALL$HOLDER_TYPE, (byte) FabricCustomLeashData.CustomHolderType.NONE.ordinal());
        // An empty string stands for no holder UUID, which is also what the setter stores for
        // null.
        builder.define(LEASHALL$HOLDER_UUID, "");
        builder.define(LEASHALL$FENCE_POS, Optional.empty());
    }
    @Override
    public FabricCustomLeashData.CustomHolderType leashall$getCustomHolderType() {
        return FabricCustomLeashData.CustomHolderType.values()[((Player) (Object) this).getEntityData().get(LEASHALL$HOLDER_TYPE)];
    }

    @Override
    public void leashall$setCustomHolderType(FabricCustomLeashData.CustomHolderType holderType) {
        ((Player) (Object) this).getEntityData().set(LEASHALL$HOLDER_TYPE, (byte) holderType.ordinal());
    }

    @Override
    public String leashall$getCustomHolderUuid() {
        return ((Player) (Object) this).getEntityData().get(LEASHALL$HOLDER_UUID);
    }

    @Override
    public void leashall$setCustomHolderUuid(String holderUuid) {
        ((Player) (Object) this).getEntityData().set(LEASHALL$HOLDER_UUID, holderUuid == null ? "" : holderUuid);
    }

    @Override
    public BlockPos leashall$getCustomFencePos() {
        // An empty optional comes back as null, the reverse of the setter's Optional.ofNullable.
        return ((Player) (Object) this).getEntityData().get(LEASHALL$FENCE_POS).orElse(null);
    }

    @Override
    public void leashall$setCustomFencePos(BlockPos fencePos) {
        ((Player) (Object) this).getEntityData().set(LEASHALL$FENCE_POS, Optional.ofNullable(fencePos));
    }
}
