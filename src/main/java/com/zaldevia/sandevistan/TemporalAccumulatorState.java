package com.zaldevia.sandevistan;

/**
 * Temporal Accumulator phase state for one actor.
 */
public final class TemporalAccumulatorState {
  private double accumulator;

  /**
   * Seeds the initial phase from a stable actor value, staggered.
   */
  public TemporalAccumulatorState(long seed) {
    this(seed, true);
  }

  /**
   * Seeds the accumulator either with a staggered phase or a deterministic zero baseline.
   */
  public TemporalAccumulatorState(long seed, boolean staggered) {
    if (!staggered) {
      accumulator = 0.0D;
      return;
    }
    // The high and low halves of the seed are folded before mixing, so longs differing only in
    // their upper bits still spread out.
    int mixed = TemporalMath.stablePhase((int) (seed ^ (seed >>> 32)));
    // The low 16 bits map onto the range 0.0 to 1.0, which staggers actors so they don't all step
    // on the same tick.
    accumulator = (mixed & 0xFFFF) / 65535.0D;
  }

  /**
   * Adds the clamped speed to the phase and reports whether a full step is due.
   */
  public boolean allowStep(double speedScale) {
    double clamped = Math.max(0.0D, Math.min(1.0D, speedScale));
    // Full speed always steps and clears the leftover phase. Zero speed never steps and keeps the
    // phase.
    if (clamped >= 1.0D) {
      accumulator = 0.0D;
      return true;
    }
    if (clamped <= 0.0D) {
      return false;
    }

    // At speed 0.25, a step is due every fourth call. Any remainder above 1.0 carries over, so the
    // long-run rate matches the speed.
    accumulator += clamped;
    if (accumulator >= 1.0D) {
      accumulator -= 1.0D;
      return true;
    }
    return false;
  }

  /**
   * Convenience alias for the freeze check used by the accumulator.
   */
  public boolean frozen(double speedScale, double epsilon) {
    return TemporalMath.isFrozenFromSpeed(speedScale, epsilon);
  }

  /**
   * Clears the fractional phase.
   */
  public void reset() {
    accumulator = 0.0D;
  }
}
