/*
 * Keeps the gun library's client-side weapon draw timing in step with the player's temporal scale.
 * While draw runs, the clientDrawTimestamp field is shifted and then restored. After getDrawTime
 * returns, the stored timestamp is rewritten to end after the scaled draw time, and the delay of
 * the task that doDraw schedules is scaled. The HEAD and RETURN hooks on draw share
 * cyberpunk$drawShift and work as a pair.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.compat.tacz.TacZTemporalCompat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.gameplay.LocalPlayerDraw", remap = false)
public abstract class TacZLocalPlayerDrawTemporalMixin {
    @Shadow(remap = false) private LocalPlayer player;

    /**
     * Holds the shift taken at the start of draw until the return hook undoes it; INACTIVE_SHIFT
     * marks that no shift is pending.
     */
    @Unique
    private TacZTemporalCompat.TimestampShift cyberpunk$drawShift = TacZTemporalCompat.INACTIVE_SHIFT;

    @Inject(method = "draw(Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"),
            remap = false)
    private void cyberpunk$shiftDrawTimestamp(ItemStack itemStack, CallbackInfo ci) {
        this.cyberpunk$drawShift = TacZTemporalCompat.shiftTimestamp(this, "clientDrawTimestamp");
    }

    @Inject(method = "draw(Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("RETURN"),
            remap = false)
    private void cyberpunk$restoreDrawTimestamp(ItemStack itemStack, CallbackInfo ci) {
        TacZTemporalCompat.restoreTimestamp(this.cyberpunk$drawShift);
        // Reset so a shift that has already been undone is not kept for a later call.
        this.cyberpunk$drawShift = TacZTemporalCompat.INACTIVE_SHIFT;
    }

    @Inject(method = "getDrawTime(Lnet/minecraft/world/item/ItemStack;Lcom/tacz/guns/api/item/IGun;J)J",
            at = @At("RETURN"),
            remap = false)
    private void cyberpunk$scaleStoredDrawTimestamp(CallbackInfoReturnable<Long> cir) {
        long drawTimeMillis = cir.getReturnValue();
        // A non-positive draw time leaves nothing to scale, so the stored timestamp is left as it
        // is.
        if (drawTimeMillis <= 0L) {
            return;
        }
        // Rewrite the stored draw timestamp so it ends after the scaled draw time.
        long scaledDrawTimeMillis = TacZTemporalCompat.scaleDuration(this.player, drawTimeMillis);
        // Skips the write when scaling leaves the value unchanged; for example, 400 ms scaled to
        // 800 ms writes the current time plus 800.
        if (scaledDrawTimeMillis != drawTimeMillis) {
            TacZTemporalCompat.writeTimestamp(this, "clientDrawTimestamp", System.currentTimeMillis() + scaledDrawTimeMillis);
        }
    }

    /**
     * Index 1 is the long delay argument of schedule, so the scheduled runnable is delayed by the
     * same scale as the draw.
     */
    @ModifyArg(method = "lambda$doDraw$2(JLcom/tacz/guns/client/resource/GunDisplayInstance;)V",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/concurrent/ScheduledExecutorService;schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"),
            index = 1,
            remap = false)
    private long cyberpunk$scaleDrawFutureDelay(long delayMillis) {
        return TacZTemporalCompat.scaleDuration(this.player, delayMillis);
    }
}
