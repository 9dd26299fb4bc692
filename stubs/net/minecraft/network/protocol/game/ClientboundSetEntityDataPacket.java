// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<Object> {
}
