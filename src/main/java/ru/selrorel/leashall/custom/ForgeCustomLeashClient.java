/*
 * Draws custom leash lines on the client once entities have been rendered. For each entry in
 * ForgeCustomLeashNetworking.ClientState, it finds the leashed entity and its holder, either an
 * entity by id or a fence position. It then adds one line segment between their anchor points from
 * ForgeCustomLeashController. Entries whose entity or holder cannot be found are skipped for that
 * frame, not removed. The whole client state is cleared when f_91073_ is null.
 */
package ru.selrorel.leashall.custom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "leashall", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForgeCustomLeashClient {
    private ForgeCustomLeashClient() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the AFTER_ENTITIES stage draws; every other stage returns early so the lines are
        // added once per stage pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // With no f_91073_ there is nothing to draw against, so stale entries are dropped
            // here.
            ForgeCustomLeashNetworking.ClientState.clear();
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        Vec3 cameraPos = event.getCamera().m_90583_();

        for (ForgeCustomLeashNetworking.CustomLeashEntry entry : ForgeCustomLeashNetworking.ClientState.entries().values()) {
            Entity entity = minecraft.f_91073_.m_6815_(entry.entityId());
            if (entity == null || !entity.m_6084_()) {
                continue;
            }

            final Vec3 holderAnchor = resolveHolderAnchor(minecraft, entry);
            if (holderAnchor == null) {
                continue;
            }

            final Vec3 entityAnchor = ForgeCustomLeashController.getAnchor(entity);
            // Every segment goes into the buffer obtained for RenderType.m_110504_(), which is
            // flushed once after the loop.
            renderLine(poseStack, bufferSource.m_6299_(RenderType.m_110504_()), cameraPos, entityAnchor, holderAnchor);
        }

        // Flushing this render type after the loop submits all the segments batched for the frame.
        bufferSource.m_109912_(RenderType.m_110504_());
    }

    /**
     * Returns null, which skips the entry, when an entity holder is not found or a fence entry has
     * no position.
     */
    private static Vec3 resolveHolderAnchor(Minecraft minecraft, ForgeCustomLeashNetworking.CustomLeashEntry entry) {
        if (entry.holderType() == ForgeCustomLeashData.CustomHolderType.ENTITY) {
            final Entity holder = minecraft.f_91073_.m_6815_(entry.holderEntityId());
            return holder != null ? ForgeCustomLeashController.getAnchor(holder) : null;
        }

        return entry.fencePos() != null ? ForgeCustomLeashController.getFenceAnchor(entry.fencePos()) : null;
    }

    /**
     * Both endpoints are made relative to cameraPos with m_82546_ before being emitted. Both
     * vertices carry the same colour values and the same normal computed from start and end, so
     * each segment is exactly two vertices.
     */
    private static void renderLine(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPos, Vec3 from, Vec3 to) {
        final Vec3 start = from.m_82546_(cameraPos);
        final Vec3 end = to.m_82546_(cameraPos);
        final Vec3 normal = end.m_82546_(start).m_82541_();

        consumer.m_252986_(poseStack.m_85850_().m_252922_(), (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_)
                .m_6122_(96, 72, 32, 255)
                .m_252939_(poseStack.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
        consumer.m_252986_(poseStack.m_85850_().m_252922_(), (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_)
                .m_6122_(96, 72, 32, 255)
                .m_252939_(poseStack.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }
}
