// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}
