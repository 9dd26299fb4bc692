/*
 * Getters and setters for an entity's custom leash state: the holder kind, the holder's UUID kept
 * as a string, and the fence position used for fence holders.
 */
package ru.selrorel.leashall;

import net.minecraft.core.BlockPos;

public interface CustomLeashEntityAccess {
    FabricCustomLeashData.CustomHolderType leashall$getCustomHolderType();

    void leashall$setCustomHolderType(FabricCustomLeashData.CustomHolderType holderType);

    String leashall$getCustomHolderUuid();

    void leashall$setCustomHolderUuid(String holderUuid);

    BlockPos leashall$getCustomFencePos();

    void leashall$setCustomFencePos(BlockPos fencePos);
}
