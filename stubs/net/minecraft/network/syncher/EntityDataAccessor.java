// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
