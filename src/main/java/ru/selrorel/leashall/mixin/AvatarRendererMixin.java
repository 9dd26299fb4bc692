/*
 * Adds a custom leash line to player-like avatars after vanilla render-state extraction has run.
 * It resolves the avatar's holder through FabricCustomLeashClientData, then builds one LeashState
 * that runs from the avatar's rope hold point to the holder's, samples block and sky light at both
 * ends, and turns on slack only for the FENCE holder type. When no holder entity resolves for a
 * supported avatar, the leash states are set to null, so the vanilla leash for that avatar is
 * dropped as well.
 */
package ru.selrorel.leashall.mixin;

import java.util.List;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.selrorel.leashall.FabricCustomLeashClientData;
import ru.selrorel.leashall.FabricCustomLeashData;

@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin<AvatarlikeEntity extends Avatar & ClientAvatarEntity> {

    @Inject(
        method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
        at = @At("TAIL")
    )
    private void leashall$extractCustomLeashState(
        AvatarlikeEntity entity,
        AvatarRenderState state,
        float partialTick,
        CallbackInfo ci
    ) {
        // Unsupported avatars keep whatever leash state vanilla extracted.
        if (!FabricCustomLeashData.isSupportedTarget(entity)) {
            return;
        }

        Level level = entity.level();
        // Resolution needs a ClientLevel, so any other level leaves the vanilla state as it is.
        if (!(level instanceof ClientLevel clientLevel)) {
            return;
        }

        FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashClientData.resolve(clientLevel, entity);
        // Both a NONE type and a type with no resolved holder entity clear the list, because the
        // rope end comes only from a holder entity.
        if (resolution.holderType() == FabricCustomLeashData.CustomHolderType.NONE || resolution.entityHolder() == null) {
            state.leashStates = null;
            return;
        }

        EntityRenderState.LeashState leashState = new EntityRenderState.LeashState();
        Vec3 start = entity.getRopeHoldPosition(partialTick);
        Vec3 end = resolution.entityHolder().getRopeHoldPosition(partialTick);
        // The offset is the start point relative to the interpolated entity position. For example,
        // a hold point at (10, 65.2, 5) with the entity at (10, 64, 5) gives (0, 1.2, 0).
        leashState.offset = start.subtract(entity.getPosition(partialTick));
        leashState.start = start;
        leashState.end = end;
        leashState.startBlockLight = getBrightness(level, LightLayer.BLOCK, start);
        leashState.endBlockLight = getBrightness(level, LightLayer.BLOCK, end);
        leashState.startSkyLight = getBrightness(level, LightLayer.SKY, start);
        leashState.endSkyLight = getBrightness(level, LightLayer.SKY, end);
        leashState.slack = resolution.holderType() == FabricCustomLeashData.CustomHolderType.FENCE;
        // A one-element immutable list replaces any leashes vanilla put in the state.
        state.leashStates = List.of(leashState);
    }

    /**
     * Rounds the point down to its containing block and reads that block's light in the given
     * layer.
     */
    private static int getBrightness(Level level, LightLayer lightLayer, Vec3 position) {
        return level.getBrightness(lightLayer, BlockPos.containing(position));
    }

}
