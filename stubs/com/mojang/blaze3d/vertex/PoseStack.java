// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
