/*
 * Holds shared caps on list sizes, which the sync packets apply on both encode and decode.
 */
package com.zaldevia.network;

public final class NetworkPacketLimits {

    public static final int MAX_TEMPORAL_BUBBLES = 64;
    public static final int MAX_OPTICS_EFFECTS = 64;
    public static final int MAX_NEARBY_PLAYER_VISUALS = 64;

    private NetworkPacketLimits() {}

    /**
     * Clamps into the range 0..max; for example, clampCount(-3, 64) is 0 and clampCount(100, 64)
     * is 64.
     */
    public static int clampCount(int claimed, int max) {
        return Math.min(max, Math.max(0, claimed));
    }
}
