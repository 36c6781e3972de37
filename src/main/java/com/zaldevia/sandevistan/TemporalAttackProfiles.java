/*
 * Defines the four stateless TemporalAttackProfile singletons, one per TemporalAttackType, and
 * forType maps each enum constant to its instance. Each profile reports its type and a windup tick
 * count, and builds a TemporalAttackSnapshot: an arc for the two melee kinds and a line segment
 * for the sonic boom and the beam. Target resolution goes through
 * TemporalAttackWindowRuntime.resolveSnapshotTarget, and effects go through
 * TemporalAttackFxResolver with the profile's own type(). Each apply hands off to a runtime method
 * for its attacker class only when a target exists and the attacker has that class.
 */
package com.zaldevia.sandevistan;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TemporalAttackProfiles {
    /**
     * Fixed player arc shape passed straight to meleeArc: 0.95 side radius, 1.15 vertical half
     * height, and a 72.5 degree half angle whose cosine, about 0.30, becomes the cone cutoff.
     */
    private static final double PLAYER_MELEE_RADIUS = 0.95D;
    private static final double PLAYER_MELEE_HALF_HEIGHT = 1.15D;
    private static final double PLAYER_MELEE_HALF_ANGLE_DEGREES = 72.5D;

    /**
     * Mob arc radius never drops below 0.85, even for narrow mobs, and the 80 degree half angle
     * gives a cone cutoff near 0.17, so the mob arc is wider than the player's.
     */
    private static final double MOB_MELEE_MIN_RADIUS = 0.85D;
    private static final double MOB_MELEE_HALF_ANGLE_DEGREES = 80.0D;

    /**
     * Tube radii for the two line-shaped attacks, handed unchanged to lineSegment.
     */
    private static final double WARDEN_SONIC_BOOM_RADIUS = 0.85D;
    private static final double GUARDIAN_BEAM_RADIUS = 0.7D;

    /**
     * Player swing: a fixed 6-tick windup and an arc whose length comes from the player's
     * getEntityReach.
     */
    public static final TemporalAttackProfile PLAYER_MELEE = new TemporalAttackProfile() {
        @Override
        public TemporalAttackType type() {
            return TemporalAttackType.PLAYER_MELEE;
        }

        @Override
        public int baseWindupTicks(LivingEntity attacker, @Nullable LivingEntity initialTarget) {
            return 6;
        }

        @Override
        public TemporalAttackSnapshot createSnapshot(LivingEntity attacker, @Nullable LivingEntity initialTarget) {
            // The cast requires the attacker to be a Player; any other LivingEntity throws
            // ClassCastException here, so this profile must only be chosen for players.
            Player player = (Player) attacker;
            Vec3 look = player.m_20154_();
            // The origin is shifted 0.15 along look from m_146892_, so the arc starts a little
            // ahead of that point rather than on it.
            Vec3 origin = player.m_146892_().m_82549_(look.m_82490_(0.15D));
            return TemporalAttackSnapshot.meleeArc(
                    origin,
                    look,
                    player.getEntityReach(),
                    PLAYER_MELEE_RADIUS,
                    PLAYER_MELEE_HALF_HEIGHT,
                    PLAYER_MELEE_HALF_ANGLE_DEGREES);
        }

        @Nullable
        @Override
        public LivingEntity resolveTarget(ServerLevel level,
                                          LivingEntity attacker,
                                          @Nullable LivingEntity initialTarget,
                                          TemporalAttackSnapshot snapshot) {
            // Melee profiles pass false as the last argument, while both line-shaped profiles pass
            // true.
            return TemporalAttackWindowRuntime.resolveSnapshotTarget(level, attacker, initialTarget, snapshot, false);
        }

        @Override
        public void playCommitFx(ServerLevel level,
                                 LivingEntity attacker,
                                 @Nullable LivingEntity initialTarget,
                                 TemporalAttackSnapshot snapshot) {
            // Passing type() lets one shared resolver choose the effects for all four profiles.
            TemporalAttackFxResolver.playCommitFx(level, attacker, initialTarget, type());
        }

        @Override
        public void playMissFx(ServerLevel level, LivingEntity attacker, TemporalAttackSnapshot snapshot) {
            TemporalAttackFxResolver.playMissFx(level, attacker, snapshot, type());
        }

        @Override
        public boolean apply(ServerLevel level,
                             LivingEntity attacker,
                             @Nullable LivingEntity resolvedTarget,
                             PendingTemporalAttack attack) {
            // Short-circuits: a null target or an attacker that is not a ServerPlayer returns
            // false without calling the runtime; otherwise the runtime's result is returned.
            return resolvedTarget != null
                    && attacker instanceof ServerPlayer player
                    && TemporalAttackWindowRuntime.applyPlayerSnapshotAttack(level, player, resolvedTarget, attack);
        }
    };

    /**
     * Generic mob melee: 6-tick windup, with an arc sized from the attacker's own dimensions and
     * aimed at the initial target when there is one.
     */
    public static final TemporalAttackProfile MOB_MELEE = new TemporalAttackProfile() {
        @Override
        public TemporalAttackType type() {
            return TemporalAttackType.MOB_MELEE;
        }

        @Override
        public int baseWindupTicks(LivingEntity attacker, @Nullable LivingEntity initialTarget) {
            return 6;
        }

        @Override
        public TemporalAttackSnapshot createSnapshot(LivingEntity attacker, @Nullable LivingEntity initialTarget) {
            // The anchor sits 65% of m_20206_ above m_20182_; for an m_20206_ of 1.95 that is
            // 1.2675 up.
            Vec3 anchor = attacker.m_20182_().m_82520_(0.0D, attacker.m_20206_() * 0.65D, 0.0D);
            // Aims from the anchor at the center of the target's m_20191_ box, falling back to
            // m_20154_ without a target; meleeArc normalises either vector and turns a near-zero
            // one into +Z.
            Vec3 direction = initialTarget != null
                    ? initialTarget.m_20191_().m_82399_().m_82546_(anchor)
                    : attacker.m_20154_();
            // With a target and a Mob attacker, range is the square root of m_142593_, floored at
            // 0 so a negative value cannot yield NaN. Otherwise it is width-based: m_20205_ 0.6
            // gives 0.6*2+0.75 = 1.95, while 0.4 gives 1.55, which is raised to the 1.75 floor.
            double range = initialTarget != null && attacker instanceof Mob mob
                    ? Math.sqrt(Math.max(0.0D, mob.m_142593_(initialTarget)))
                    : Math.max(1.75D, attacker.m_20205_() * 2.0D + 0.75D);
            // Radius is the larger of 0.85 and m_20205_. Half height is 80% of m_20206_ with a
            // 0.95 floor, so an m_20206_ of 1.95 gives 1.56.
            double radius = Math.max(MOB_MELEE_MIN_RADIUS, attacker.m_20205_());
            double halfHeight = Math.max(0.95D, attacker.m_20206_() * 0.80D);
            return TemporalAttackSnapshot.meleeArc(anchor, direction, range, radius, halfHeight, MOB_MELEE_HALF_ANGLE_DEGREES);
        }

        @Nullable
        @Override
        public LivingEntity resolveTarget(ServerLevel level,
                                          LivingEntity attacker,
                                          @Nullable LivingEntity initialTarget,
                                          TemporalAttackSnapshot snapshot) {
            return TemporalAttackWindowRuntime.resolveSnapshotTarget(level, attacker, initialTarget, snapshot, false);
        }

        @Override
        public void playCommitFx(ServerLevel level,
                                 LivingEntity attacker,
                                 @Nullable LivingEntity initialTarget,
                                 TemporalAttackSnapshot snapshot) {
            TemporalAttackFxResolver.playCommitFx(level, attacker, initialTarget, type());
        }

        @Override
        public void playMissFx(ServerLevel level, LivingEntity attacker, TemporalAttackSnapshot snapshot) {
            TemporalAttackFxResolver.playMissFx(level, attacker, snapshot, type());
        }

        @Override
        public boolean apply(ServerLevel level,
                             LivingEntity attacker,
                             @Nullable LivingEntity resolvedTarget,
                             PendingTemporalAttack attack) {
            // Same short-circuit as the player profile, but requires a Mob attacker and calls
            // applyMobSnapshotAttack.
            return resolvedTarget != null
                    && attacker instanceof Mob mob
                    && TemporalAttackWindowRuntime.applyMobSnapshotAttack(level, mob, resolvedTarget, attack);
        }
    };

    /**
     * Warden sonic boom: zero windup ticks, with a line from a fixed height on the warden to the
     * target or to a point 15 units out.
     */
    public static final TemporalAttackProfile WARDEN_SONIC_BOOM = new TemporalAttackProfile() {
        @Override
        public TemporalAttackType type() {
            return TemporalAttackType.WARDEN_SONIC_BOOM;
        }

        @Override
        public int baseWindupTicks(LivingEntity attacker, @Nullable LivingEntity initialTarget) {
            return 0;
        }

        @Override
        public TemporalAttackSnapshot createSnapshot(LivingEntity attacker, @Nullable LivingEntity initialTarget) {
            // The cast requires a Warden attacker; anything else throws ClassCastException.
            Warden warden = (Warden) attacker;
            // The start is lifted a fixed 1.6 above m_20182_, not scaled by the warden's size.
            Vec3 start = warden.m_20182_().m_82520_(0.0D, 1.6D, 0.0D);
            // The end is the target's m_146892_, or, without a target, start plus m_20154_ scaled
            // by 15; lineSegment then derives the range from the start-to-end difference.
            Vec3 end = initialTarget != null
                    ? initialTarget.m_146892_()
                    : start.m_82549_(warden.m_20154_().m_82490_(15.0D));
            return TemporalAttackSnapshot.lineSegment(start, end, WARDEN_SONIC_BOOM_RADIUS);
        }

        @Nullable
        @Override
        public LivingEntity resolveTarget(ServerLevel level,
                                          LivingEntity attacker,
                                          @Nullable LivingEntity initialTarget,
                                          TemporalAttackSnapshot snapshot) {
            return TemporalAttackWindowRuntime.resolveSnapshotTarget(level, attacker, initialTarget, snapshot, true);
        }

        @Override
        public void playCommitFx(ServerLevel level,
                                 LivingEntity attacker,
                                 @Nullable LivingEntity initialTarget,
                                 TemporalAttackSnapshot snapshot) {
            TemporalAttackFxResolver.playCommitFx(level, attacker, initialTarget, type());
        }

        @Override
        public void playMissFx(ServerLevel level, LivingEntity attacker, TemporalAttackSnapshot snapshot) {
            TemporalAttackFxResolver.playMissFx(level, attacker, snapshot, type());
        }

        @Override
        public boolean apply(ServerLevel level,
                             LivingEntity attacker,
                             @Nullable LivingEntity resolvedTarget,
                             PendingTemporalAttack attack) {
            // Returns false for a missing target or a non-Warden attacker; otherwise it returns
            // the runtime's result.
            return resolvedTarget != null
                    && attacker instanceof Warden warden
                    && TemporalAttackWindowRuntime.applyWardenSonicBoomSnapshot(level, warden, resolvedTarget, attack);
        }
    };

    /**
     * Guardian beam: its windup and its fallback beam end both come from the guardian's m_7552_
     * value.
     */
    public static final TemporalAttackProfile GUARDIAN_BEAM = new TemporalAttackProfile() {
        @Override
        public TemporalAttackType type() {
            return TemporalAttackType.GUARDIAN_BEAM;
        }

        @Override
        public int baseWindupTicks(LivingEntity attacker, @Nullable LivingEntity initialTarget) {
            // A non-Guardian attacker gets 0 here instead of failing, unlike createSnapshot below.
            return attacker instanceof Guardian guardian ? guardian.m_7552_() : 0;
        }

        @Override
        public TemporalAttackSnapshot createSnapshot(LivingEntity attacker, @Nullable LivingEntity initialTarget) {
            // The cast requires a Guardian attacker, even though baseWindupTicks accepts any
            // LivingEntity.
            Guardian guardian = (Guardian) attacker;
            // The start is raised by the guardian's own m_20192_.
            Vec3 start = guardian.m_20182_().m_82520_(0.0D, guardian.m_20192_(), 0.0D);
            // Without a target, the end is start plus m_20154_ scaled by the same m_7552_ int used
            // as windup; a value of 80 would put it 80 times m_20154_ ahead.
            Vec3 end = initialTarget != null
                    ? initialTarget.m_146892_()
                    : start.m_82549_(guardian.m_20154_().m_82490_(guardian.m_7552_()));
            return TemporalAttackSnapshot.lineSegment(start, end, GUARDIAN_BEAM_RADIUS);
        }

        @Nullable
        @Override
        public LivingEntity resolveTarget(ServerLevel level,
                                          LivingEntity attacker,
                                          @Nullable LivingEntity initialTarget,
                                          TemporalAttackSnapshot snapshot) {
            return TemporalAttackWindowRuntime.resolveSnapshotTarget(level, attacker, initialTarget, snapshot, true);
        }

        @Override
        public void playCommitFx(ServerLevel level,
                                 LivingEntity attacker,
                                 @Nullable LivingEntity initialTarget,
                                 TemporalAttackSnapshot snapshot) {
            TemporalAttackFxResolver.playCommitFx(level, attacker, initialTarget, type());
        }

        @Override
        public void playMissFx(ServerLevel level, LivingEntity attacker, TemporalAttackSnapshot snapshot) {
            TemporalAttackFxResolver.playMissFx(level, attacker, snapshot, type());
        }

        @Override
        public boolean apply(ServerLevel level,
                             LivingEntity attacker,
                             @Nullable LivingEntity resolvedTarget,
                             PendingTemporalAttack attack) {
            // Returns false for a missing target or a non-Guardian attacker; otherwise it returns
            // the runtime's result.
            return resolvedTarget != null
                    && attacker instanceof Guardian guardian
                    && TemporalAttackWindowRuntime.applyGuardianBeamSnapshot(level, guardian, resolvedTarget, attack);
        }
    };

    /**
     * Private constructor: only the static instances exist.
     */
    private TemporalAttackProfiles() {
    }

    /**
     * The switch expression has no default, so it must cover every TemporalAttackType constant; a
     * new constant will not compile until a case is added here. A null type throws
     * NullPointerException.
     */
    public static TemporalAttackProfile forType(TemporalAttackType type) {
        return switch (type) {
            case PLAYER_MELEE -> PLAYER_MELEE;
            case MOB_MELEE -> MOB_MELEE;
            case WARDEN_SONIC_BOOM -> WARDEN_SONIC_BOOM;
            case GUARDIAN_BEAM -> GUARDIAN_BEAM;
        };
    }
}
