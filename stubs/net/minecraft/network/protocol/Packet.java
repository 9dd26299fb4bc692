// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
