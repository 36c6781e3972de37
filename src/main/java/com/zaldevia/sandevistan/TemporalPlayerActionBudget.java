/*
 * Rate-limits a player's actions per family in proportion to the effective speed scale. Each
 * family holds one credit that refills by speedScale per elapsed game tick, capped at 1, and an
 * action spends a whole credit. A new state revision refills every family at once, a frozen state
 * denies everything, and near-full speed bypasses the limit.
 */
package com.zaldevia.sandevistan;

import net.minecraft.util.Mth;

/**
 * Shared per-player client action budget driven by the resolved player temporal state.
 */
public final class TemporalPlayerActionBudget {

    private static final double EPSILON = 0.0001;

    /**
     * One slot per ActionFamily constant, indexed by ordinal.
     */
    private final Slot[] slots = new Slot[ActionFamily.values().length];
    private int syncedRevision = Integer.MIN_VALUE;

    public TemporalPlayerActionBudget() {
        for (int index = 0; index < slots.length; index++) {
            this.slots[index] = new Slot();
        }
    }

    public boolean tryConsume(ActionFamily family, TemporalPlayerState state, long gameTime) {
        // Missing inputs are never rate-limited.
        if (family == null || state == null) {
            return true;
        }

        if (state.stateRevision() != this.syncedRevision) {
            this.syncToState(state, gameTime);
        }

        if (state.frozen()) {
            return false;
        }

        double speedScale = Mth.m_14008_(state.effectiveSpeedScale(), 0.0, 1.0);
        // At effectively full speed the slot is kept full and stamped, so slowing down later
        // starts from a full credit.
        if (speedScale >= 0.9999) {
            Slot slot = this.slots[family.ordinal()];
            slot.credit = 1.0;
            slot.lastTick = gameTime;
            return true;
        }

        Slot slot = this.slots[family.ordinal()];
        slot.refill(gameTime, speedScale);
        // At speed 0.25, spending at tick 100 leaves 0 credit; tick 102 refills to 0.5 and is
        // refused; tick 104 reaches 1.0 and is allowed, giving one action per 4 ticks. EPSILON
        // absorbs rounding just under 1.
        if (slot.credit + EPSILON < 1.0) {
            return false;
        }

        slot.credit = Math.max(0.0, slot.credit - 1.0);
        return true;
    }

    public void syncToState(TemporalPlayerState state, long gameTime) {
        this.syncedRevision = state == null ? Integer.MIN_VALUE : state.stateRevision();
        for (Slot slot : this.slots) {
            slot.credit = 1.0;
            slot.lastTick = gameTime;
        }
    }

    public void clear() {
        this.syncedRevision = Integer.MIN_VALUE;
        for (Slot slot : this.slots) {
            slot.credit = 1.0;
            slot.lastTick = Long.MIN_VALUE;
        }
    }

    public enum ActionFamily {
        MOVE_LOOK,
        USE_INTERACT,
        ATTACK_SWING,
        INVENTORY_HOTBAR,
        COMMAND_STATE,
        VEHICLE_CONTROL
    }

    private static final class Slot {

        private double credit = 1.0;
        private long lastTick = Long.MIN_VALUE;

        private void refill(long gameTime, double speedScale) {
            // A slot with no time stamp only records the time, so its first refill adds nothing,
            // and gameTime minus Long.MIN_VALUE is never computed.
            if (this.lastTick == Long.MIN_VALUE) {
                this.lastTick = gameTime;
                return;
            }

            // If the clock goes backwards, elapsed becomes 0 and the slot keeps its old stamp.
            long elapsed = Math.max(0L, gameTime - this.lastTick);
            if (elapsed <= 0L) {
                return;
            }

            this.credit = Mth.m_14008_(this.credit + (elapsed * speedScale), 0.0, 1.0);
            this.lastTick = gameTime;
        }
    }
}
