/*
 * Draws custom leashes on the client from the synced entry list. For each entry whose leashed
 * entity is loaded and alive here, it finds the holder's anchor point and submits a vanilla leash
 * render state between the two anchors. If no level is loaded, the shared client entries are
 * cleared instead. Leashes held by a fence are drawn with slack.
 */
package ru.selrorel.leashall.custom;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

public final class NeoForgeCustomLeashClient {
    @SubscribeEvent
    public void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Without a level no entity id can be looked up, so the synced entries are dropped.
        if (level == null) {
            NeoForgeCustomLeashNetworking.ClientState.clear();
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();

        for (NeoForgeCustomLeashNetworking.CustomLeashEntry entry : NeoForgeCustomLeashNetworking.ClientState.entries().values()) {
            Entity entity = level.getEntity(entry.entityId());
            // An entry can name an entity that is not loaded on this client or has died since the
            // last sync.
            if (entity == null || !entity.isAlive()) {
                continue;
            }

            Vec3 holderAnchor = resolveHolderAnchor(minecraft, entry);
            if (holderAnchor == null) {
                continue;
            }

            // Only fence-held leashes are drawn slack; leashes held by an entity are drawn taut.
            boolean slack = entry.holderType() == NeoForgeCustomLeashData.CustomHolderType.FENCE;
            submitLeash(collector, poseStack, level, NeoForgeCustomLeashController.getAnchor(entity), holderAnchor, slack);
        }
    }

    /**
     * Returns null when the holder entity is not loaded here or a fence entry has no position, so
     * the caller skips that leash. The caller has already checked that minecraft.level is not
     * null.
     */
    private static Vec3 resolveHolderAnchor(Minecraft minecraft, NeoForgeCustomLeashNetworking.CustomLeashEntry entry) {
        if (entry.holderType() == NeoForgeCustomLeashData.CustomHolderType.ENTITY) {
            Entity holder = minecraft.level.getEntity(entry.holderEntityId());
            return holder != null ? NeoForgeCustomLeashController.getAnchor(holder) : null;
        }
        return entry.fencePos() != null ? NeoForgeCustomLeashController.getFenceAnchor(entry.fencePos()) : null;
    }

    private static void submitLeash(
        SubmitNodeCollector collector,
        PoseStack poseStack,
        ClientLevel level,
        Vec3 from,
        Vec3 to,
        boolean slack
    ) {
        var leashState = new EntityRenderState.LeashState();
        leashState.offset = Vec3.ZERO;
        leashState.start = from;
        leashState.end = to;
        // Block and sky light are sampled at the block containing each end, so the renderer gets
        // separate values for both ends.
        leashState.startBlockLight = brightness(level, LightLayer.BLOCK, from);
        leashState.endBlockLight = brightness(level, LightLayer.BLOCK, to);
        leashState.startSkyLight = brightness(level, LightLayer.SKY, from);
        leashState.endSkyLight = brightness(level, LightLayer.SKY, to);
        leashState.slack = slack;
        collector.submitLeash(poseStack, leashState);
    }

    /**
     * BlockPos.containing floors each coordinate, so (1.7, 64.2, -0.3) maps to block (1, 64, -1).
     */
    private static int brightness(ClientLevel level, LightLayer layer, Vec3 pos) {
        return level.getBrightness(layer, BlockPos.containing(pos));
    }
}
