/*
 * Stretches the fixed 250 ms state-lock grace in the gun library's local player data holder by the
 * player's temporal scale, so the lock times out in scaled time.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.compat.tacz.TacZTemporalCompat;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.gameplay.LocalPlayerDataHolder", remap = false)
public abstract class TacZLocalPlayerDataHolderTemporalMixin {
    @Shadow(remap = false) private LocalPlayer player;

    /**
     * The 250L literal inside tickStateLock is replaced by whatever scaleDuration returns for the
     * holder's player.
     */
    @ModifyConstant(method = "tickStateLock()V",
            constant = @Constant(longValue = 250L),
            remap = false)
    private long cyberpunk$scaleStateLockGrace(long timeoutMillis) {
        return TacZTemporalCompat.scaleDuration(this.player, timeoutMillis);
    }
}
