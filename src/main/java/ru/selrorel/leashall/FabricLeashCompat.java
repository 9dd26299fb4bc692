/*
 * Detaches or breaks vanilla mob leashes: a player with instabuild removes the leash with no lead
 * item, while other detaches and distance breaks drop the lead.
 */
package ru.selrorel.leashall;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class FabricLeashCompat {
    private FabricLeashCompat() {
    }

    public static void detachFromPlayer(ServerPlayer player, Mob targetMob) {
        if (player.getAbilities().instabuild) {
            targetMob.removeLeash();
        } else {
            targetMob.dropLeash();
        }
    }

    public static void breakLeashForDistance(Mob targetMob) {
        targetMob.dropLeash();
    }
}
