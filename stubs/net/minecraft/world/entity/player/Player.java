// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private boolean shiftKeyDown;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    /**
     * No values are defined in this stub, unlike Minecraft, where players define synched values of
     * their own.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    @Override
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }
}
