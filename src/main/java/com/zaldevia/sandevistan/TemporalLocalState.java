/*
 * Immutable client-side snapshot that bundles a player's temporal state with counters and flags
 * for presentation. Its slow, speed, frozen and revision accessors all read through to the wrapped
 * player state.
 */
package com.zaldevia.sandevistan;

/**
 * Shared client-local temporal state consumed by local presentation/query systems.
 */
public record TemporalLocalState(
    TemporalPlayerState playerState,
    int affectingBubbleCount,
    boolean sandeActive,
    boolean selfOverlayActive,
    boolean entityTintActive,
    int visualRevision
) {

    /**
     * Neutral state: no slow, full speed, no bubbles and every flag off.
     */
    public static final TemporalLocalState EMPTY = new TemporalLocalState(
        TemporalPlayerState.EMPTY,
        0,
        false,
        false,
        false,
        0
    );

    /**
     * A null player state is replaced with TemporalPlayerState.EMPTY, so the delegating accessors
     * below never dereference null.
     */
    public TemporalLocalState {
        playerState = playerState == null ? TemporalPlayerState.EMPTY : playerState;
    }

    public double worldSlowPct() {
        return playerState.worldSlowPct();
    }

    public double ownSlowPct() {
        return playerState.ownSlowPct();
    }

    public double effectiveSlowPct() {
        return playerState.effectiveSlowPct();
    }

    public double worldSpeedScale() {
        return playerState.worldSpeedScale();
    }

    public double effectiveSpeedScale() {
        return playerState.effectiveSpeedScale();
    }

    public boolean frozen() {
        return playerState.frozen();
    }

    public int stateRevision() {
        return playerState.stateRevision();
    }
}
