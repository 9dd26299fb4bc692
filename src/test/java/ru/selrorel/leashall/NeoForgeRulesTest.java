/*
 * Tests the rules the NeoForge jobs rest on, mostly by calling them directly. NeoForgeLeashRules
 * covers the entity lists and the per-player limit. NeoForgeCustomLeashController covers the pull
 * and break of custom targets, and LeashFollowController covers mobs with a follow profile. A
 * single click test checks lead use on a creative detach. settings builds a LeashAllSettings from
 * the allow-list flag, the allowed and blocked entries, and a limit where -1 means none.
 */
package ru.selrorel.leashall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.selrorel.leashall.config.LeashAllSettings;
import ru.selrorel.leashall.config.NeoForgeLeashRules;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashController;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashData;

/**
 * The rules the NeoForge jobs rest on: the config lists and the limit, the pull and break
 * distances, and lead use in creative.
 */
class NeoForgeRulesTest {
    private NeoForgeWorld world;
    private ServerPlayer player;

    @BeforeEach
    void start() throws IOException {
        world = NeoForgeWorld.start(Dist.DEDICATED_SERVER, NeoForgeWorld.DEFAULT_CONFIG);
        player = world.player("Holder", 0.5, 0.5);
    }

    private static LeashAllSettings settings(boolean allowList, List<String> allowed, List<String> blocked, int max) {
        return new LeashAllSettings(allowList, allowed, blocked, max);
    }

    @Test
    void entityListsBlockWinsAllowOnlyWhenOnTagsAndBadEntriesSkipped() {
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        Mob zombie = world.spawn(EntityTypes.ZOMBIE, 3.5, 0.5);
        // An entry on both lists is refused: the block list wins.
        assertFalse(NeoForgeLeashRules.isEntityAllowed(cow, settings(true, List.of("minecraft:cow"), List.of("minecraft:cow"), -1)));
        // With the allow list off, its entries do not matter.
        assertTrue(NeoForgeLeashRules.isEntityAllowed(cow, settings(false, List.of("minecraft:zombie"), List.of(), -1)));
        // With the allow list on, an entity not on it is refused.
        assertFalse(NeoForgeLeashRules.isEntityAllowed(cow, settings(true, List.of("minecraft:zombie"), List.of(), -1)));
        // An entry starting with # matches by entity tag, so a zombie passes through the undead
        // tag.
        assertTrue(NeoForgeLeashRules.isEntityAllowed(zombie, settings(true, List.of("#minecraft:undead"), List.of(), -1)));
        // A blank entry, an unknown id, a malformed id, a malformed tag and an unknown tag.
        List<String> bad = List.of("  ", "minecraft:unicorn", "Bad Id", "#Bad Tag", "#minecraft:unknown_tag");
        // No bad entry blocks the cow, and none makes the rules throw.
        assertTrue(NeoForgeLeashRules.isEntityAllowed(cow, settings(false, List.of(), bad, -1)));
        // No bad entry counts as allowing it either, so with the allow list on the cow is refused.
        assertFalse(NeoForgeLeashRules.isEntityAllowed(cow, settings(true, bad, List.of(), -1)));
    }

    @Test
    void leashLimitCountsMobsAndCustomTargetsInEveryLevelButNotReleash() {
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        // A second level on the same server, so the count has to span levels.
        ServerLevel nether = new ServerLevel(world.server);
        Boat boat = EntityTypes.OAK_BOAT.create(nether, EntitySpawnReason.COMMAND);
        nether.addFreshEntity(boat);
        NeoForgeCustomLeashData.leashToEntity(boat, player);
        Mob other = world.spawn(EntityTypes.COW, 3.5, 0.5);
        // The boat in the other level is one leash, so a limit of 2 still leaves room.
        assertTrue(NeoForgeLeashRules.canLeash(player, other, settings(false, List.of(), List.of(), 2)));
        cow.setLeashedTo(player, true);
        // The cow makes two, which fills the limit for a new target.
        assertFalse(NeoForgeLeashRules.canLeash(player, other, settings(false, List.of(), List.of(), 2)));
        // Targets the player already holds can be leashed again at the limit, mob or boat.
        assertTrue(NeoForgeLeashRules.canLeash(player, cow, settings(false, List.of(), List.of(), 2)), "re-leashing a held mob");
        assertTrue(NeoForgeLeashRules.canLeash(player, boat, settings(false, List.of(), List.of(), 2)), "re-leashing a held boat");
        // -1 removes the limit.
        assertTrue(NeoForgeLeashRules.canLeash(player, other, settings(false, List.of(), List.of(), -1)));
    }

    @Test
    void customPullHasSlackStrongPullAndBreakDistance() {
        ServerPlayer target = world.player("Target", 0.5, 3.0);
        Vec3 anchor = NeoForgeCustomLeashController.getAnchor(player);
        NeoForgeCustomLeashController.tick(target, anchor);
        // The target is 2.5 blocks off along z, within the 3-block slack, so its velocity stays
        // zero.
        assertEquals(Vec3.ZERO, target.getDeltaMovement(), "no pull inside the 3-block slack");

        target.setPos(0.5, 80.0, 6.5);
        NeoForgeCustomLeashController.tick(target, anchor);
        // At 6 blocks off the pull is 0.10 toward the holder, that is -0.10 along z.
        assertEquals(-0.10, target.getDeltaMovement().z, 1.0E-6);
        target.setDeltaMovement(Vec3.ZERO);
        target.setPos(0.5, 80.0, 12.5);
        target.setOnGround(true);
        NeoForgeCustomLeashController.tick(target, anchor);
        // At 12 blocks off the pull grows to 0.16.
        assertEquals(-0.16, target.getDeltaMovement().z, 1.0E-6);
        assertEquals(0.10, target.getDeltaMovement().y, 1.0E-6, "a grounded target gets the upward kick");

        target.setPos(0.5, 80.0, 16.4);
        // The break distance falls between these two positions, 15.9 and 16.1 blocks off along z.
        assertFalse(NeoForgeCustomLeashController.shouldBreak(target, player.position()));
        target.setPos(0.5, 80.0, 16.6);
        assertTrue(NeoForgeCustomLeashController.shouldBreak(target, player.position()));
        // A cow 40 blocks off still gets false from this check.
        assertFalse(NeoForgeCustomLeashController.shouldBreak(world.spawn(EntityTypes.COW, 0.5, 40.5), player.position()));
    }

    @Test
    void followPullIsStrongerFarAwayAndJumpersKickOnGround() {
        Mob bat = world.spawn(EntityTypes.BAT, 0.5, 5.5);
        LeashFollowController.tickLeashedMob(bat, player);
        double weak = bat.getDeltaMovement().length();
        bat.setDeltaMovement(Vec3.ZERO);
        bat.setPos(0.5, 80.0, 12.5);
        LeashFollowController.tickLeashedMob(bat, player);
        // The same bat 12 blocks off is pulled harder than at 5.
        assertTrue(bat.getDeltaMovement().length() > weak);

        Mob slime = world.spawn(EntityTypes.SLIME, 0.5, 5.5);
        slime.setOnGround(true);
        LeashFollowController.tickLeashedMob(slime, player);
        // A grounded slime gets a 0.18 upward kick.
        assertEquals(0.18, slime.getDeltaMovement().y, 1.0E-6);
        Mob cow = world.spawn(EntityTypes.COW, 0.5, 20.5);
        // A cow 20 blocks off has no profile, so this check never breaks its leash.
        assertFalse(LeashFollowController.shouldBreakLeash(cow, player), "no profile, no break");
    }

    @Test
    void creativeDetachOfCustomTargetDropsNoLead() {
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 2.5, 0.5);
        NeoForgeCustomLeashData.leashToEntity(boat, player);
        player.getAbilities().instabuild = true;
        world.click(player, boat, ItemStack.EMPTY);
        assertFalse(NeoForgeCustomLeashData.isLeashed(boat));
        // In creative the boat is freed but no lead is dropped.
        assertEquals(0, world.droppedLeads());
    }
}
