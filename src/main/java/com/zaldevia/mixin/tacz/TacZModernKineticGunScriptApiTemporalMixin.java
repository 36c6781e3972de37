/*
 * Runs the gun library's script-facing gun API on the shooter's temporal clock. Timing values that
 * scripts read are passed through TacZTemporalCompat on return: modified properties, shoot
 * interval, reload and bolt times, and the last-shoot and current timestamps. Interval adjustments
 * are scaled on entry. Async script tasks and one delayed fire message are rerouted through the
 * same helper. Every hook keys its scaling on the shooter field.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.compat.tacz.TacZTemporalCompat;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.item.ModernKineticGunScriptAPI", remap = false)
public abstract class TacZModernKineticGunScriptApiTemporalMixin {
    @Shadow(remap = false) private LivingEntity shooter;

    /**
     * The property name is passed along with the value so scaleGunTimingProperty can tell which
     * properties are timings; what gets scaled is the value modifyProperty has already computed.
     */
    @Inject(method = "modifyProperty(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private void cyberpunk$scaleTimingProperty(String propertyName, Class<?> propertyType, Object fallback, CallbackInfoReturnable<Object> cir) {
        cir.setReturnValue(TacZTemporalCompat.scaleGunTimingProperty(this.shooter, propertyName, cir.getReturnValue()));
    }

    @Inject(method = "getShootInterval()J",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private void cyberpunk$scaleShootInterval(CallbackInfoReturnable<Long> cir) {
        cir.setReturnValue(TacZTemporalCompat.scaleDuration(this.shooter, cir.getReturnValue()));
    }

    /**
     * Unlike the shoot interval, reload and bolt times go through scaleElapsedDuration rather than
     * scaleDuration.
     */
    @Inject(method = "getReloadTime()J",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private void cyberpunk$scaleReloadElapsed(CallbackInfoReturnable<Long> cir) {
        cir.setReturnValue(TacZTemporalCompat.scaleElapsedDuration(this.shooter, cir.getReturnValue()));
    }

    @Inject(method = "getBoltTime()J",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private void cyberpunk$scaleBoltElapsed(CallbackInfoReturnable<Long> cir) {
        cir.setReturnValue(TacZTemporalCompat.scaleElapsedDuration(this.shooter, cir.getReturnValue()));
    }

    /**
     * Both the last-shoot and current timestamps are moved onto the shooter's virtual clock, so
     * script arithmetic between them stays consistent; converting only one would mix real and
     * virtual time.
     */
    @Inject(method = "getLastShootTimestamp()J",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private void cyberpunk$virtualizeLastShootTimestamp(CallbackInfoReturnable<Long> cir) {
        cir.setReturnValue(TacZTemporalCompat.virtualizeTimestamp(this.shooter, cir.getReturnValue()));
    }

    /**
     * The original return value is discarded, and the current time comes entirely from
     * virtualCurrentTimeMillis.
     */
    @Inject(method = "getCurrentTimestamp()J",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private void cyberpunk$virtualizeCurrentTimestamp(CallbackInfoReturnable<Long> cir) {
        cir.setReturnValue(TacZTemporalCompat.virtualCurrentTimeMillis(this.shooter));
    }

    /**
     * Replaces the addCycleTask call with scheduleAsyncTask, passing the same task, delay, period
     * and cycle count plus the shooter, so the scheduling can follow the shooter's scale.
     */
    @Redirect(method = "safeAsyncTask(Lorg/luaj/vm2/LuaValue;JJI)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/tacz/guns/util/CycleTaskHelper;addCycleTask(Ljava/util/function/BooleanSupplier;JJI)V"),
            remap = false)
    private void cyberpunk$scheduleTemporalAsyncTask(BooleanSupplier task, long delayMillis, long periodMillis, int cycles) {
        TacZTemporalCompat.scheduleAsyncTask(this.shooter, task, delayMillis, periodMillis, cycles);
    }

    /**
     * With require = 0, loading does not fail if this lambda or call is not found, and the
     * original send stays in place; when the redirect applies, sendScriptGunFire takes over
     * delivering the message.
     */
    @Redirect(method = "lambda$shootOnce$2",
            at = @At(value = "INVOKE",
                    target = "Lcom/tacz/guns/network/NetworkHandler;sendToTrackingEntity(Ljava/lang/Object;Lnet/minecraft/world/entity/Entity;)V"),
            require = 0,
            remap = false)
    private void cyberpunk$sendDelayedScriptFireToSelf(Object message, Entity entity) {
        TacZTemporalCompat.sendScriptGunFire(message, entity);
    }

    /**
     * Scales the adjustment at method entry, so the body of adjustShootInterval only ever sees the
     * scaled value.
     */
    @ModifyVariable(method = "adjustShootInterval(J)V",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false)
    private long cyberpunk$scaleShootIntervalAdjustment(long adjustmentMillis) {
        return TacZTemporalCompat.scaleDuration(this.shooter, adjustmentMillis);
    }
}
