// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item LEAD = new Item("lead");
    public static final Item STICK = new Item("stick");

    private Items() {
    }
}
