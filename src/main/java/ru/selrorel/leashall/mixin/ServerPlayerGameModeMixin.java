/*
 * Lets a player tie the leads they hold onto a fence by using an empty hand or a lead on it,
 * covering both vanilla mob leads and the mod's custom leashes. It first confirms the block is a
 * fence and that something nearby is held by the player. It then moves vanilla leads through the
 * binding helper and custom ones through FabricCustomLeashData. It returns success, skipping
 * vanilla's own handling, only if at least one leash moved.
 */
package ru.selrorel.leashall.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.selrorel.leashall.FabricCustomLeashData;
import ru.selrorel.leashall.LeashAllFabric;
import ru.selrorel.leashall.LeashFenceBindingHelper;

@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void leashall$useItemOn(ServerPlayer player, Level level, ItemStack itemStack, InteractionHand hand, BlockHitResult hitResult, CallbackInfoReturnable<InteractionResult> cir) {
        // Any other item in the hand leaves the click to vanilla.
        if (!itemStack.isEmpty() && !itemStack.is(Items.LEAD)) {
            return;
        }

        BlockPos clickedPos = hitResult.getBlockPos();
        if (!level.getBlockState(clickedPos).is(BlockTags.FENCES)) {
            return;
        }

        if (!leashall$hasPlayerLeashes(level, player)) {
            return;
        }

        // Starts from the helper's count for vanilla leads; the box below is 32 blocks wide and
        // centred on the fence, reaching 16 blocks from it along each axis.
        int moved = LeashFenceBindingHelper.bindPlayerLeashesToFence(player, level, clickedPos);
        // Players, boats and minecarts held by this player are tied to the fence too.
        for (Entity entity : level.getEntities((Entity) null, AABB.ofSize(Vec3.atCenterOf(clickedPos), 32, 32, 32), FabricCustomLeashData::isSupportedTarget)) {
            if (FabricCustomLeashData.isHeldByEntity(entity, player) && FabricCustomLeashData.leashToFence(entity, level, clickedPos)) {
                moved++;
            }
        }
        // If the player held something nearby but nothing moved, vanilla still handles the click.
        if (moved <= 0) {
            return;
        }

        LeashAllFabric.LOGGER.info("[Fabric Lead] moved {} player-held leashes onto fence pos={} hand={}", moved, clickedPos, hand);
        cir.setReturnValue(InteractionResult.SUCCESS);
    }

    // True if any mob or custom-leashed entity near the player is held by that player
    private boolean leashall$hasPlayerLeashes(Level level, ServerPlayer player) {
        // Both scans use a 32-block box centred on the player, so only leashes within 16 blocks on
        // each axis count; a mob matches only when its holder is this exact player object.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, AABB.ofSize(player.position(), 32, 32, 32))) {
            if (mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
        }
        for (Entity entity : level.getEntities((Entity) null, AABB.ofSize(player.position(), 32, 32, 32), FabricCustomLeashData::isSupportedTarget)) {
            if (FabricCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }
        return false;
    }
}
