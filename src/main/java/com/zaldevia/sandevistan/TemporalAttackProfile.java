/*
 * Defines the contract for one kind of temporal attack: its type, its windup length, a snapshot
 * taken from the attacker, target resolution against that snapshot, commit and miss effects, and
 * the final apply step. The locked target may be null throughout, and resolveTarget may return
 * null.
 */
package com.zaldevia.sandevistan;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public interface TemporalAttackProfile {
    TemporalAttackType type();

    int baseWindupTicks(LivingEntity attacker, @Nullable LivingEntity lockedTarget);

    TemporalAttackSnapshot createSnapshot(LivingEntity attacker, @Nullable LivingEntity lockedTarget);

    @Nullable
    LivingEntity resolveTarget(ServerLevel level, LivingEntity attacker, @Nullable LivingEntity lockedTarget,
            TemporalAttackSnapshot snapshot);

    void playCommitFx(ServerLevel level, LivingEntity attacker, @Nullable LivingEntity lockedTarget,
            TemporalAttackSnapshot snapshot);

    void playMissFx(ServerLevel level, LivingEntity attacker, TemporalAttackSnapshot snapshot);

    /**
     * Takes a PendingTemporalAttack rather than a bare snapshot, and the target may be null.
     */
    boolean apply(ServerLevel level, LivingEntity attacker, @Nullable LivingEntity target,
            PendingTemporalAttack pending);
}
