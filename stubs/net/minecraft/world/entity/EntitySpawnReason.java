// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND
}
