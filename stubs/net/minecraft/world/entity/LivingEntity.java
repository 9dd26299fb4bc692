// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands.put(hand, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /**
     * Fixed to RIGHT in this stub, unlike Minecraft, where the main arm can be left.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /**
     * Always 0 here, unlike Minecraft, which gives the swing's progress.
     */
    public float getAttackAnim(float partialTick) {
        return 0.0F;
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }
}
