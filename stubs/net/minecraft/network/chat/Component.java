// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
