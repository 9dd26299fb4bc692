/*
 * Draws the local player's own custom leash while the camera is in first-person mode, once
 * entities have been submitted for the frame. It resolves the player's holder, places the rope
 * start at a hand point computed from the camera's near plane, FOV and attack swing, ends it at
 * the holder's rope hold point, and submits one leash straight to the node collector with light
 * sampled at both ends. The hand is the one holding a lead, preferring the main hand.
 */
package ru.selrorel.leashall.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.selrorel.leashall.FabricCustomLeashClientData;
import ru.selrorel.leashall.FabricCustomLeashData;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * Shadowed from LevelRenderer; level can be null, which the early return checks before
     * anything uses it.
     */
    @Shadow @Final private Minecraft minecraft;
    @Shadow private ClientLevel level;

    @Inject(method = "submitEntities", at = @At("TAIL"))
    private void leashall$submitLocalPlayerLeash(
        PoseStack poseStack,
        LevelRenderState renderState,
        SubmitNodeCollector submitNodeCollector,
        CallbackInfo ci
    ) {
        LocalPlayer player = minecraft.player;
        // Any other camera mode, a missing player or a missing level skips the work before
        // resolution.
        if (player == null || level == null || !minecraft.options.getCameraType().isFirstPerson()) {
            return;
        }

        FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashClientData.resolve(level, player);
        // A NONE type or a holder entity that did not resolve leaves nothing to draw.
        if (resolution.holderType() == FabricCustomLeashData.CustomHolderType.NONE || resolution.entityHolder() == null) {
            return;
        }

        Entity holder = resolution.entityHolder();
        EntityRenderState.LeashState leashState = new EntityRenderState.LeashState();
        Camera camera = this.minecraft.gameRenderer.getMainCamera();
        Vec3 start = this.leashall$getFirstPersonHandAnchor(player);
        // The frame's partial tick interpolates the holder as it is drawn, matching the hand
        // anchor below.
        Vec3 end = holder.getRopeHoldPosition(camera.getPartialTickTime());
        // The pose is relative to the camera, so the offset carries the rope to the hand.
        leashState.offset = start.subtract(camera.position());
        leashState.start = start;
        leashState.end = end;
        // Light is read at the hand anchor and at the holder end, so each end of the rope is lit
        // by its own block.
        leashState.startBlockLight = getBrightness(this.level, LightLayer.BLOCK, start);
        leashState.endBlockLight = getBrightness(this.level, LightLayer.BLOCK, end);
        leashState.startSkyLight = getBrightness(this.level, LightLayer.SKY, start);
        leashState.endSkyLight = getBrightness(this.level, LightLayer.SKY, end);
        leashState.slack = resolution.holderType() == FabricCustomLeashData.CustomHolderType.FENCE;
        // Submitted directly with the frame's pose stack, not through an entity render state.
        submitNodeCollector.submitLeash(poseStack, leashState);
    }

    private static int getBrightness(ClientLevel level, LightLayer lightLayer, Vec3 position) {
        return level.getBrightness(lightLayer, BlockPos.containing(position));
    }

    private Vec3 leashall$getFirstPersonHandAnchor(LocalPlayer player) {
        HumanoidArm arm = leashall$getHoldingArm(player);
        // Mirrors the sideways offset: +1 puts the anchor right of center for the right arm, -1
        // puts it left.
        int handSign = arm == HumanoidArm.RIGHT ? 1 : -1;

        // swing is sin(sqrt(progress)·π), which rises to 1 and falls back to 0 as the attack
        // progresses. For example, progress 0.25 gives sin(0.5π) = 1, the peak.
        float attackAnim = player.getAttackAnim(1.0F);
        float swing = Mth.sin(Mth.sqrt(attackAnim) * (float) Math.PI);
        int fov = this.minecraft.options.fov().get();
        // The scale grows as the FOV narrows: fov 70 gives about 13.7 and fov 96 gives 10.
        double fovScale = 960.0 / fov;
        Camera camera = this.minecraft.gameRenderer.getMainCamera();
        // Takes a near-plane point 0.525 to the side and 0.1 down, scales it by FOV, then rotates
        // it by the swing so the anchor follows the attack animation.
        Vec3 offset = camera.getNearPlane(fov)
            .getPointOnPlane(handSign * 0.525F, -0.1F)
            .scale(fovScale)
            .yRot(swing * 0.5F)
            .xRot(-swing * 0.7F);
        // Adding the offset to the interpolated eye position makes the anchor a world position.
        return player.getEyePosition(camera.getPartialTickTime()).add(offset);
    }

    /**
     * A lead in the main hand wins over one in the offhand, and with no lead in either hand the
     * main arm is used.
     */
    private static HumanoidArm leashall$getHoldingArm(LocalPlayer player) {
        if (player.getMainHandItem().is(Items.LEAD)) {
            return player.getMainArm();
        }
        if (player.getOffhandItem().is(Items.LEAD)) {
            return player.getMainArm().getOpposite();
        }
        return player.getMainArm();
    }

}
