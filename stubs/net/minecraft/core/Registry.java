// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new HashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        // Repeated ids overwrite here; the game's registry rejects duplicate keys.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }
}
