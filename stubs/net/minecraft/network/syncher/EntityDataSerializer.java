// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {
}
