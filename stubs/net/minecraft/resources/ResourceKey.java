// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier location) {
}
