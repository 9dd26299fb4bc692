// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
