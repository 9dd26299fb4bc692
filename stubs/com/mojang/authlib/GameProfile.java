// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
