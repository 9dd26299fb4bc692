// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

public class Minecraft {
    /**
     * Made at class load; the game sets it when the client starts.
     */
    private static final Minecraft INSTANCE = new Minecraft();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public ClientLevel level;
    public LocalPlayer player;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
