/*
 * Forwards a debug offset packet to FirstPersonAnimationDebugState when it concerns the local
 * player.
 */
package com.zaldevia.client.animation.bedrock;

import com.zaldevia.network.FirstPersonAnimationDebugSyncPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Client-side bridge that applies first-person animation debug sync packets for the local player.
 */
public final class FirstPersonAnimationDebugClientBridge {

    private FirstPersonAnimationDebugClientBridge() {
    }

    public static void applyIfLocalPlayer(
        UUID playerId,
        FirstPersonAnimationDebugSyncPacket packet
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (packet == null || minecraft.f_91074_ == null) {
            return;
        }
        // A null playerId counts as addressed to everyone and is applied; otherwise it must equal
        // the local player's UUID. Nothing is applied while f_91074_ is null.
        if (playerId == null || minecraft.f_91074_.m_20148_().equals(playerId)) {
            FirstPersonAnimationDebugState.applySync(packet);
        }
    }
}
