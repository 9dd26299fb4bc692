// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private Entity leashHolder;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }

    public void setLeashedTo(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    /**
     * Lets go and drops a lead where the mob stands.
     */
    public void dropLeash() {
        if (leashHolder != null) {
            leashHolder = null;
            if (level() instanceof ServerLevel serverLevel) {
                spawnAtLocation(serverLevel, Items.LEAD);
            }
        }
    }

    /**
     * Lets go without dropping a lead.
     */
    public void removeLeash() {
        leashHolder = null;
    }

    /**
     * Plain vanilla handling: a free mob takes a lead from the hand.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (leashHolder == null && stack.is(Items.LEAD)) {
            setLeashedTo(player, true);
            stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
