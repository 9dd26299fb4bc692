/*
 * Gives every boat three synchronized entity-data slots that describe a custom leash holder: the
 * holder kind as an enum ordinal stored in a byte, the holder's UUID as a string, and an optional
 * fence position. The IDs are registered against AbstractBoat, the slots get their starting values
 * when the entity defines its synched data, and the CustomLeashEntityAccess methods read and write
 * them through the entity's data. A null UUID is stored as an empty string and a null fence
 * position as an empty Optional.
 */
package ru.selrorel.leashall.mixin;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.selrorel.leashall.CustomLeashEntityAccess;
import ru.selrorel.leashall.FabricCustomLeashData;

@Mixin(AbstractBoat.class)
public abstract class AbstractBoatCustomLeashDataMixin implements CustomLeashEntityAccess {

    /**
     * Holds CustomHolderType.ordinal() narrowed to a signed byte, so it decodes through values()
     * only while the ordinal stays within 0 to 127.
     */
    @Unique
    private static final EntityDataAccessor<Byte> LEASHALL$HOLDER_TYPE = SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.BYTE);

    @Unique
    private static final EntityDataAccessor<String> LEASHALL$HOLDER_UUID = SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.STRING);

    @Unique
    private static final EntityDataAccessor<Optional<BlockPos>> LEASHALL$FENCE_POS = SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /**
     * Runs after the vanilla definitions, so a new boat reads as holder type NONE, an empty UUID
     * and no fence position.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void leashall$defineSynchedData(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(LEASHALL$HOLDER_TYPE, (byte) FabricCustomLeashData.CustomHolderType.NONE.ordinal());
        builder.define(LEASHALL$HOLDER_UUID, "");
        builder.define(LEASHALL$FENCE_POS, Optional.empty());
    }

    @Override
    public FabricCustomLeashData.CustomHolderType leashall$getCustomHolderType() {
        // Turns the stored byte back into a constant by indexing values(), which matches only
        // while the enum keeps the same constant order on every side that reads the data.
        return FabricCustomLeashData.CustomHolderType.values()[((AbstractBoat) (Object) this).getEntityData().get(LEASHALL$HOLDER_TYPE)];
    }

    @Override
    public void leashall$setCustomHolderType(FabricCustomLeashData.CustomHolderType holderType) {
        ((AbstractBoat) (Object) this).getEntityData().set(LEASHALL$HOLDER_TYPE, (byte) holderType.ordinal());
    }

    @Override
    public String leashall$getCustomHolderUuid() {
        return ((AbstractBoat) (Object) this).getEntityData().get(LEASHALL$HOLDER_UUID);
    }

    /**
     * Null becomes an empty string, so after this setter the getter returns "" and not null.
     */
    @Override
    public void leashall$setCustomHolderUuid(String holderUuid) {
        ((AbstractBoat) (Object) this).getEntityData().set(LEASHALL$HOLDER_UUID, holderUuid == null ? "" : holderUuid);
    }

    @Override
    public BlockPos leashall$getCustomFencePos() {
        // With no fence stored, the empty Optional unwraps to null, the same null the setter
        // accepts.
        return ((AbstractBoat) (Object) this).getEntityData().get(LEASHALL$FENCE_POS).orElse(null);
    }

    @Override
    public void leashall$setCustomFencePos(BlockPos fencePos) {
        ((AbstractBoat) (Object) this).getEntityData().set(LEASHALL$FENCE_POS, Optional.ofNullable(fencePos));
    }

}
