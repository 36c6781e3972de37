/*
 * Produces the server-side particles and sounds for temporal attacks, chosen by
 * TemporalAttackType: a telegraph when an attack commits, effects at the snapshot's end point on a
 * miss, and separate hit and impact effects for melee, warden and guardian attacks. The public
 * methods only pick positions, color pairs, counts and sounds, then pass them to the private spawn
 * helpers. Each helper issues one or two level.m_8767_ calls. Beam-style effects are laid out as a
 * row of single-spark points built from the snapshot's start, direction and range. The class holds
 * no mutable state.
 */
package com.zaldevia.sandevistan;

import java.awt.Color;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TemporalAttackFxResolver {
    /**
     * Colors come in start/end pairs per attack kind. The player telegraph pair is also the player
     * miss palette, and MOB_TELEGRAPH_END and MOB_HIT_END hold the same value.
     */
    private static final Color PLAYER_TELEGRAPH_START = new Color(0x3E, 0xF7, 0xE8);
    private static final Color PLAYER_TELEGRAPH_END = new Color(0xB1, 0xFF, 0xF7);
    private static final Color PLAYER_HIT_START = new Color(0xFF, 0xF1, 0x75);
    private static final Color PLAYER_HIT_END = new Color(0xFF, 0x78, 0x40);
    private static final Color MOB_TELEGRAPH_START = new Color(0xFF, 0x8B, 0x4C);
    private static final Color MOB_TELEGRAPH_END = new Color(0xFF, 0xD1, 0x72);
    private static final Color MOB_HIT_START = new Color(0xFF, 0x65, 0x5B);
    private static final Color MOB_HIT_END = new Color(0xFF, 0xD1, 0x72);
    private static final Color GUARDIAN_START = new Color(0x4F, 0xE5, 0xFF);
    private static final Color GUARDIAN_END = new Color(0xB3, 0xFF, 0xFF);
    private static final Color WARDEN_START = new Color(0x37, 0xC4, 0xFF);
    private static final Color WARDEN_END = new Color(0x0F, 0x48, 0x86);

    /**
     * Static-only class with no instances.
     */
    private TemporalAttackFxResolver() {
    }

    /**
     * Only the two melee types get a commit telegraph. Warden, guardian and any other type reach
     * the empty default and show nothing.
     */
    public static void playCommitFx(ServerLevel level, LivingEntity attacker, @Nullable LivingEntity target,
            TemporalAttackType type) {
        switch (type) {
            case PLAYER_MELEE -> {
                // The wisp origin is offset 0.55 times attacker.m_20154_() from
                // attacker.m_146892_(). Mobs use 0.45 instead.
                Vec3 start = attacker.m_146892_().m_82549_(attacker.m_20154_().m_82490_(0.55D));
                spawnTelegraphWisp(level, start, PLAYER_TELEGRAPH_START, PLAYER_TELEGRAPH_END, 0.22F, 10);
            }
            case MOB_MELEE -> {
                Vec3 start = attacker.m_146892_().m_82549_(attacker.m_20154_().m_82490_(0.45D));
                spawnTelegraphWisp(level, start, MOB_TELEGRAPH_START, MOB_TELEGRAPH_END, 0.20F, 9);
            }
            default -> {
            }
        }
    }

    /**
     * Every miss effect is centered on snapshot.end(). The beam types also trace the whole path
     * from snapshot.start() before the end-point burst. The two melee cases play the same sound
     * with the same values and differ only in smoke count and spread.
     */
    public static void playMissFx(ServerLevel level, LivingEntity attacker, TemporalAttackSnapshot snapshot,
            TemporalAttackType type) {
        Vec3 end = snapshot.end();
        switch (type) {
            case PLAYER_MELEE -> {
                spawnSmokeBurst(level, end, PLAYER_TELEGRAPH_START, PLAYER_TELEGRAPH_END, 5, 0.10D, 12, 0.15F, 0.04F);
                level.m_5594_(null, attacker.m_20183_(), SoundEvents.f_12315_,
                        attacker.m_5720_(), 0.80F, 0.95F);
            }
            case MOB_MELEE -> {
                spawnSmokeBurst(level, end, MOB_TELEGRAPH_START, MOB_TELEGRAPH_END, 6, 0.14D, 13, 0.18F, 0.05F);
                level.m_5594_(null, attacker.m_20183_(), SoundEvents.f_12315_,
                        attacker.m_5720_(), 0.80F, 0.95F);
            }
            case WARDEN_SONIC_BOOM -> {
                spawnBeamTrace(level, snapshot, WARDEN_START, WARDEN_END, 0.10F, 0.12F);
                spawnSparkBurst(level, end, WARDEN_START, WARDEN_END, 8, 0.16D, 10, 0.12F, 0.03F);
                level.m_5594_(null, attacker.m_20183_(), SoundEvents.f_215771_,
                        attacker.m_5720_(), 2.80F, 1.0F);
            }
            case GUARDIAN_BEAM -> {
                // On a guardian miss, three effects stack on the same path: the beam trace, 10
                // sparks at the end and 3 wisps at the end.
                spawnBeamTrace(level, snapshot, GUARDIAN_START, GUARDIAN_END, 0.08F, 0.10F);
                spawnSparkBurst(level, end, GUARDIAN_START, GUARDIAN_END, 10, 0.18D, 10, 0.10F, 0.03F);
                spawnWispBurst(level, end, GUARDIAN_START, GUARDIAN_END, 3, 0.05D, 9, 0.16F, 0.03F);
                level.m_5594_(null, attacker.m_20183_(), SoundEvents.f_12001_,
                        attacker.m_5720_(), 1.0F, 1.0F);
            }
            default -> {
            }
        }
    }

    public static void playWardenImpact(ServerLevel level, Warden warden, TemporalAttackSnapshot snapshot) {
        Vec3 start = snapshot.start();
        Vec3 direction = snapshot.direction();
        // The spark count grows with range, with a floor. For example, range 15.7 gives floor 15
        // plus 4, which is 19 steps, while range 2 is lifted to 4 and gives 8 steps.
        int steps = Math.max(4, (int) Math.floor(snapshot.range())) + 4;
        for (int i = 1; i <= steps; i++) {
            // i starts at 1, so no spark sits on start itself. The points run to steps whole
            // multiples of direction, which is past the range because of the extra 4.
            Vec3 point = start.m_82549_(direction.m_82490_(i));
            spawnLineSpark(level, point, WARDEN_START, WARDEN_END, 10, 0.08F);
        }
        spawnWispBurst(level, snapshot.end(), WARDEN_START, WARDEN_END, 4, 0.12D, 12, 0.30F, 0.08F);
        level.m_5594_(null, warden.m_20183_(), SoundEvents.f_215771_,
                warden.m_5720_(), 3.0F, 1.0F);
    }

    /**
     * Unlike the guardian miss, the impact draws no beam trace, only the two bursts at the end
     * point and the sound at the guardian.
     */
    public static void playGuardianImpact(ServerLevel level, Guardian guardian, TemporalAttackSnapshot snapshot) {
        Vec3 end = snapshot.end();
        spawnSparkBurst(level, end, GUARDIAN_START, GUARDIAN_END, 12, 0.16D, 13, 0.16F, 0.04F);
        spawnWispBurst(level, end, GUARDIAN_START, GUARDIAN_END, 4, 0.08D, 12, 0.25F, 0.03F);
        level.m_5594_(null, guardian.m_20183_(), SoundEvents.f_12001_,
                guardian.m_5720_(), 1.0F, 1.0F);
    }

    public static void playHitFx(ServerLevel level, LivingEntity attacker, LivingEntity target, TemporalAttackType type) {
        switch (type) {
            case PLAYER_MELEE -> {
                // A PLAYER_MELEE hit with a non-player attacker produces no particles and no
                // sound.
                if (!(attacker instanceof Player player)) {
                    return;
                }
                // The burst point is target.m_20182_() raised by half of target.m_20206_(). Mob
                // melee uses the same point but plays no sound on hit.
                Vec3 hit = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
                spawnSparkBurst(level, hit, PLAYER_HIT_START, PLAYER_HIT_END, 7, 0.12D, 10, 0.12F, 0.04F);
                spawnWispBurst(level, hit, PLAYER_HIT_START, PLAYER_HIT_END, 3, 0.05D, 9, 0.16F, 0.02F);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12316_,
                        player.m_5720_(), 1.0F, 1.0F);
            }
            case MOB_MELEE -> {
                Vec3 hit = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
                spawnSparkBurst(level, hit, MOB_HIT_START, MOB_HIT_END, 6, 0.10D, 9, 0.11F, 0.03F);
                spawnSmokeBurst(level, hit, MOB_HIT_START, MOB_HIT_END, 3, 0.08D, 8, 0.14F, 0.02F);
            }
            default -> {
            }
        }
    }

    private static void spawnTelegraphWisp(ServerLevel level, Vec3 position, Color start, Color end, float size,
            int maxAge) {
        // Always spawns 2 particles with fixed offsets of 0.06, 0.05 and 0.06 and speed 0.005,
        // whatever size and maxAge are passed.
        level.m_8767_(ParticleTypes.f_123810_, position.f_82479_, position.f_82480_, position.f_82481_, 2, 0.06D, 0.05D,
                0.06D, 0.005D);
    }

    private static void spawnWispBurst(ServerLevel level, Vec3 position, Color start, Color end, int count,
            double spread, int maxAge, float size, float size2) {
        // The same spread is applied on all three axes, with speed 0.02.
        level.m_8767_(ParticleTypes.f_123810_, position.f_82479_, position.f_82480_, position.f_82481_, count, spread,
                spread, spread, 0.02D);
    }

    private static void spawnSmokeBurst(ServerLevel level, Vec3 position, Color start, Color end, int count, double spread,
            int maxAge, float size, float size2) {
        // The vertical spread is flattened to 0.6 of the horizontal. For example, spread 0.10
        // gives 0.06 on the y axis.
        level.m_8767_(ParticleTypes.f_123796_, position.f_82479_, position.f_82480_, position.f_82481_, count, spread,
                spread * 0.6D, spread, 0.02D);
    }

    private static void spawnSparkBurst(ServerLevel level, Vec3 position, Color start, Color end, int count,
            double spread, int maxAge, float size, float size2) {
        level.m_8767_(ParticleTypes.f_175830_, position.f_82479_, position.f_82480_, position.f_82481_, count, spread,
                spread, spread, 0.03D);
        // Adds a second layer with half the count, never below 1, and 0.7 of the spread. For
        // example, count 7 gives 3 and count 1 gives 1, while spread 0.12 gives 0.084.
        level.m_8767_(ParticleTypes.f_123797_, position.f_82479_, position.f_82480_, position.f_82481_,
                Math.max(1, count / 2), spread * 0.7D, spread * 0.7D, spread * 0.7D, 0.02D);
    }

    private static void spawnLineSpark(ServerLevel level, Vec3 position, Color start, Color end, int maxAge, float size) {
        // One particle with a tiny 0.015 offset and zero speed, so consecutive points stay close
        // to the line they are placed on.
        level.m_8767_(ParticleTypes.f_175830_, position.f_82479_, position.f_82480_, position.f_82481_, 1, 0.015D,
                0.015D, 0.015D, 0.0D);
    }

    private static void spawnBeamTrace(ServerLevel level, TemporalAttackSnapshot snapshot, Color start, Color end,
            float width, float wispSize) {
        Vec3 from = snapshot.start();
        Vec3 direction = snapshot.direction();
        // Ranges below 1.0 are clamped to 1.0, so even a zero-range snapshot draws a short trace.
        double length = Math.max(1.0D, snapshot.range());
        // steps is never below 6, so at least 7 sparks are placed.
        int steps = Math.max(6, Mth.m_14165_(length * 1.6D));
        for (int i = 0; i <= steps; i++) {
            // t runs from 0 to 1 inclusive, so sparks sit on both the start point and the point at
            // full length. For example, with steps=6, t is 0, 1/6, and so on up to 1.
            double t = (double) i / (double) steps;
            Vec3 point = from.m_82549_(direction.m_82490_(length * t));
            spawnLineSpark(level, point, start, end, 10, width);
            // Wisps only on every other segment of the beam.
            if ((i & 1) == 0) {
                // With steps=6 the wisps fall on i=0, 2, 4 and 6, which covers both ends. With an
                // odd step count such as 7, the far end gets no wisp.
                spawnWispBurst(level, point, start, end, 1, 0.01D, 8, wispSize, wispSize * 0.35F);
            }
        }
    }
}
