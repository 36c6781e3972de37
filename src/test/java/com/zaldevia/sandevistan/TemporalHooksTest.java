/*
 * Installs a zetatech Sandevistan, charges it, and spawns two mobs of one type, 1 and 200 blocks
 * from the player, plus a llama spit 2 blocks away. It then opens a bubble and calls the hook
 * methods directly, as the mixins would. Each hook's result is compared with the bubble's world
 * scale of 0.7, and after off every scale must be back at 1.
 */
package com.zaldevia.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaldevia.GameSession;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.phys.Vec3;

// M1: the hooks the server mixins call (MobTemporalMixin, EntityTemporalMovementMixin, LlamaSpitTemporalMixin,
// MobTemporalAttackMixin) scale a mob and a projectile inside a bubble started by `sandevistan toggle`.
class TemporalHooksTest extends GameSession {
    /**
     * A fresh JUnit directory for each test, handed to GameSession through gameDir().
     */
    @TempDir
    Path gameDir;

    @Override
    protected Path gameDir() {
        return gameDir;
    }

    /**
     * Places the entity dx blocks along x from the player, and fails the test if the level does
     * not accept it.
     */
    private <T extends Entity> T spawn(T entity, double dx) {
        ServerPlayer player = launcher.player();
        entity.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_());
        assertTrue(player.m_284548_().m_7967_(entity));
        return entity;
    }

    @Test
    void mobAndProjectileInTheBubbleRunAtItsScaleAndAtFullSpeedOutsideOrAfterOff() {
        ServerPlayer player = launcher.player();
        ServerLevel level = player.m_284548_();
        launcher.runLine("give project_zaldevia:sandevistan_zetatech");
        launcher.runLine("/projectedgerunner ripperdoc");
        launcher.runLine("click 47");
        launcher.runLine("click 0");
        launcher.runLine("close");
        // 250 ticks charge the Sandevistan to 3000, past its 2500 activation cost.
        launcher.runLine("tick 250");
        Mob near = spawn((Mob) EntityType.f_20501_.m_20615_(level), 1.0);
        Mob far = spawn((Mob) EntityType.f_20501_.m_20615_(level), 200.0);
        LlamaSpit spit = spawn(new LlamaSpit(new EntityType<>("llama_spit", 0.25F, 0.25F, null), level), 2.0);
        assertTrue(launcher.runLine("/projectedgerunner sandevistan toggle").contains("=> 1"));

        // The zetatech bubble slows the world by 30%: the mob runs at 0.7, its owner does not slow.
        assertEquals(0.7, TemporalHooks.getEffectiveSpeedScale(near), 1e-9);
        assertEquals(1.0, TemporalHooks.getEffectiveSpeedScale(player), 1e-9);
        assertEquals(0.7, TemporalHooks.scaleMoveVector(near, new Vec3(1.0, 0.0, 0.0)).f_82479_, 1e-9);
        int aiSteps = 0;
        for (int i = 0; i < 10; i++) {
            if (TemporalHooks.shouldTickMobAi(near)) aiSteps++;
        }
        // Ten calls at scale 0.7 let the mob AI run on seven of them.
        assertEquals(7, aiSteps);
        assertTrue(ProjectileTemporalHooks.usesScaledTick(spit));
        // The spit's step of 2.0 along z shrinks to 2.0 * 0.7 = 1.4.
        assertEquals(1.4, ProjectileTemporalHooks.scaleStep(spit, new Vec3(0.0, 0.0, 2.0)).f_82481_, 1e-9);
        // A melee hit on the faster player is queued and lands after 6 * (1 / 0.7 - 1), rounded up to 3 ticks.
        assertTrue(TemporalAttackWindowRuntime.tryQueueMobMelee(near, player));
        // Two ticks in, the queued hit has not landed; the third tick brings health from 20 to 18.
        launcher.runLine("tick 2");
        assertEquals(20.0F, player.m_21223_());
        launcher.runLine("tick 1");
        assertEquals(18.0F, player.m_21223_());

        // Out of the bubble radius nothing changes.
        assertEquals(1.0, TemporalHooks.getEffectiveSpeedScale(far), 1e-9);
        assertTrue(TemporalHooks.shouldTickMobAi(far));
        // No hit is queued for the mob outside the bubble.
        assertFalse(TemporalAttackWindowRuntime.tryQueueMobMelee(far, player));

        launcher.runLine("/projectedgerunner sandevistan off");
        // After off, the near mob and the spit are back at full speed.
        assertEquals(1.0, TemporalHooks.getEffectiveSpeedScale(near), 1e-9);
        assertFalse(ProjectileTemporalHooks.usesScaledTick(spit));
        assertEquals(1.0, TemporalHooks.scaleMoveVector(near, new Vec3(1.0, 0.0, 0.0)).f_82479_, 1e-9);
    }
}
