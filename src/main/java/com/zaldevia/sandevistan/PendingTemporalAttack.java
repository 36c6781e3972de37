/*
 * Holds the fixed details of one committed temporal attack: who attacks, an optional first target,
 * the dimension, the attack type, the commit tick, two timing values and two snapshots taken at
 * commit. Every field is final and set only by the constructor, so an instance can be handed
 * around and read without changing.
 */
package com.zaldevia.sandevistan;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class PendingTemporalAttack {
    private final UUID attackId;
    private final UUID attackerId;
    @Nullable
    private final UUID initialTargetId;
    private final ResourceKey<Level> dimension;
    private final TemporalAttackType type;
    private final long commitTick;
    private final int minimumDelayTicks;
    private final int dodgeWindowBaseTicks;
    private final TemporalAttackSnapshot snapshot;
    private final TemporalAttackOffenseSnapshot offenseSnapshot;

    public PendingTemporalAttack(
        UUID attackId,
        UUID attackerId,
        @Nullable UUID initialTargetId,
        ResourceKey<Level> dimension,
        TemporalAttackType type,
        long commitTick,
        int minimumDelayTicks,
        int dodgeWindowBaseTicks,
        TemporalAttackSnapshot snapshot,
        TemporalAttackOffenseSnapshot offenseSnapshot
    ) {
        this.attackId = attackId;
        this.attackerId = attackerId;
        this.initialTargetId = initialTargetId;
        this.dimension = dimension;
        this.type = type;
        this.commitTick = commitTick;
        // Negative timing inputs are clamped to zero, so a delay of -5 is stored as 0 and neither
        // timing getter ever returns a negative count.
        this.minimumDelayTicks = Math.max(0, minimumDelayTicks);
        this.dodgeWindowBaseTicks = Math.max(0, dodgeWindowBaseTicks);
        this.snapshot = snapshot;
        this.offenseSnapshot = offenseSnapshot;
    }

    public UUID attackId() {
        return this.attackId;
    }

    public UUID attackerId() {
        return this.attackerId;
    }

    @Nullable
    public UUID initialTargetId() {
        return this.initialTargetId;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public TemporalAttackType type() {
        return this.type;
    }

    public long commitTick() {
        return this.commitTick;
    }

    public int minimumDelayTicks() {
        return this.minimumDelayTicks;
    }

    public int dodgeWindowBaseTicks() {
        return this.dodgeWindowBaseTicks;
    }

    public TemporalAttackSnapshot snapshot() {
        return this.snapshot;
    }

    public TemporalAttackOffenseSnapshot offenseSnapshot() {
        return this.offenseSnapshot;
    }
}
