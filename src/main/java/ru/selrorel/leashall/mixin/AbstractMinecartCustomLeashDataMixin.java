/*
 * Adds three synchronized entity-data slots to every minecart to hold its custom leash holder: a
 * byte with the holder type's ordinal, a string with the holder's UUID, and an optional block
 * position for a fence. The accessor IDs are created once against AbstractMinecart, the slots get
 * defaults when the minecart defines its synched data, and the CustomLeashEntityAccess getters and
 * setters go through the entity's data for every read and write. Nulls are replaced on write: the
 * UUID with an empty string and the fence position with an empty Optional.
 */
package ru.selrorel.leashall.mixin;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.selrorel.leashall.CustomLeashEntityAccess;
import ru.selrorel.leashall.FabricCustomLeashData;

@Mixin(AbstractMinecart.class)
public abstract class AbstractMinecartCustomLeashDataMixin implements CustomLeashEntityAccess {

    /**
     * The ordinal goes through a signed byte, so only ordinals from 0 to 127 survive the round
     * trip back through values().
     */
    @Unique
    private static final EntityDataAccessor<Byte> LEASHALL$HOLDER_TYPE = SynchedEntityData.defineId(AbstractMinecart.class, EntityDataSerializers.BYTE);

    @Unique
    private static final EntityDataAccessor<String> LEASHALL$HOLDER_UUID = SynchedEntityData.defineId(AbstractMinecart.class, EntityDataSerializers.STRING);

    @Unique
    private static final EntityDataAccessor<Optional<BlockPos>> LEASHALL$FENCE_POS = SynchedEntityData.defineId(AbstractMinecart.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /**
     * Injected at the tail of the vanilla method, so a fresh minecart starts as holder type NONE
     * with an empty UUID and no fence position.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void leashall$defineSynchedData(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(LEASHALL$HOLDER_TYPE, (byte) FabricCustomLeashData.CustomHolderType.NONE.ordinal());
        builder.define(LEASHALL$HOLDER_UUID, "");
        builder.define(LEASHALL$FENCE_POS, Optional.empty());
    }

    @Override
    public FabricCustomLeashData.CustomHolderType leashall$getCustomHolderType() {
        // Decodes by indexing values() with the stored byte. The result is right only if both
        // sides of the sync share the same constant order.
        return FabricCustomLeashData.CustomHolderType.values()[((AbstractMinecart) (Object) this).getEntityData().get(LEASHALL$HOLDER_TYPE)];
    }

    @Override
    public void leashall$setCustomHolderType(FabricCustomLeashData.CustomHolderType holderType) {
        ((AbstractMinecart) (Object) this).getEntityData().set(LEASHALL$HOLDER_TYPE, (byte) holderType.ordinal());
    }

    @Override
    public String leashall$getCustomHolderUuid() {
        return ((AbstractMinecart) (Object) this).getEntityData().get(LEASHALL$HOLDER_UUID);
    }

    /**
     * A null argument is stored as "", so a read after clearing gives an empty string, not null.
     */
    @Override
    public void leashall$setCustomHolderUuid(String holderUuid) {
        ((AbstractMinecart) (Object) this).getEntityData().set(LEASHALL$HOLDER_UUID, holderUuid == null ? "" : holderUuid);
    }

    @Override
    public BlockPos leashall$getCustomFencePos() {
        // An empty Optional comes back as null, mirroring what the setter accepts.
        return ((AbstractMinecart) (Object) this).getEntityData().get(LEASHALL$FENCE_POS).orElse(null);
    }

    @Override
    public void leashall$setCustomFencePos(BlockPos fencePos) {
        ((AbstractMinecart) (Object) this).getEntityData().set(LEASHALL$FENCE_POS, Optional.ofNullable(fencePos));
    }

}
