/*
 * Holds the client's copy of the installed suppressor item and its dose counts. applySync writes
 * it from SuppressorHudSyncPacket, clear resets it on logout, and the HUD reads it to decide
 * whether to draw and what number to show.
 */
package com.zaldevia.client;

import com.zaldevia.network.SuppressorHudSyncPacket;

public final class SuppressorHudClientState {
    private static String installedItemId = "";
    private static int remainingDoses;
    private static int maxDoses = 16;

    private SuppressorHudClientState() {
    }

    public static void applySync(SuppressorHudSyncPacket packet) {
        installedItemId = packet.installedItemId() == null ? "" : packet.installedItemId();
        // Negative counts become 0, and at zero the item id is wiped. A packet that names an item
        // with no doses left therefore reads as not installed.
        remainingDoses = Math.max(0, packet.remainingDoses());
        // The maximum is floored at 1. clear restores the same default of 16 as the field.
        maxDoses = Math.max(1, packet.maxDoses());
        if (remainingDoses <= 0) {
            installedItemId = "";
        }
    }

    public static void clear() {
        installedItemId = "";
        remainingDoses = 0;
        maxDoses = 16;
    }

    public static boolean hasInstalledSuppressor() {
        return !installedItemId.isBlank() && remainingDoses > 0;
    }

    public static int remainingDoses() {
        return remainingDoses;
    }

    public static int maxDoses() {
        return maxDoses;
    }
}
