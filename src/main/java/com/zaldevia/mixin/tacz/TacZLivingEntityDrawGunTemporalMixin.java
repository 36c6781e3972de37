/*
 * Applies TacZTemporalCompat to the drawTimestamp field of TACZ's LivingEntityDrawGun in two
 * places. Around draw, it records the field, shifts it for the call, restores it, and then lets
 * scaleFutureTimestampIfChanged compare the field against the recorded value for the shooter.
 * Around getDrawCoolDown, it only shifts the field for the call and restores it. Each pair has its
 * own handle field, so if getDrawCoolDown runs during draw, its handle does not replace the one
 * draw needs.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.compat.tacz.TacZTemporalCompat;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityDrawGun", remap = false)
public abstract class TacZLivingEntityDrawGunTemporalMixin {
    /**
     * Shadowed shooter, passed to scaleFutureTimestampIfChanged.
     */
    @Shadow(remap = false)
    private LivingEntity shooter;

    @Unique
    private TacZTemporalCompat.TimestampShift cyberpunk$drawShift =
            TacZTemporalCompat.INACTIVE_SHIFT;
    @Unique
    private TacZTemporalCompat.TimestampShift cyberpunk$drawCallShift =
            TacZTemporalCompat.INACTIVE_SHIFT;
    /**
     * Long.MIN_VALUE marks that no value has been recorded; it is also the default given to
     * readTimestamp.
     */
    @Unique
    private long cyberpunk$drawTimestampBeforeDraw = Long.MIN_VALUE;

    @Inject(
            method = "draw(Ljava/util/function/Supplier;)V",
            at = @At("HEAD"),
            remap = false)
    private void cyberpunk$shiftDrawTimestampDuringDraw(
            Supplier<ItemStack> itemStackSupplier,
            CallbackInfo ci) {
        // Read before the shift, so the value recorded is the field as it stood before draw.
        this.cyberpunk$drawTimestampBeforeDraw = TacZTemporalCompat.readTimestamp(
                this, "drawTimestamp", Long.MIN_VALUE);
        this.cyberpunk$drawCallShift = TacZTemporalCompat.shiftTimestamp(
                this, "drawTimestamp");
    }

    @Inject(
            method = "draw(Ljava/util/function/Supplier;)V",
            at = @At("RETURN"),
            remap = false)
    private void cyberpunk$restoreDrawTimestampDuringDraw(
            Supplier<ItemStack> itemStackSupplier,
            CallbackInfo ci) {
        // Restore runs before the comparison, so scaleFutureTimestampIfChanged sees the field as
        // restoreTimestamp left it.
        TacZTemporalCompat.restoreTimestamp(this.cyberpunk$drawCallShift);
        this.cyberpunk$drawCallShift = TacZTemporalCompat.INACTIVE_SHIFT;
        TacZTemporalCompat.scaleFutureTimestampIfChanged(
                this, "drawTimestamp", this.shooter,
                this.cyberpunk$drawTimestampBeforeDraw);
        // Back to the marker value, so no recorded value carries over into the next draw.
        this.cyberpunk$drawTimestampBeforeDraw = Long.MIN_VALUE;
    }

    @Inject(method = "getDrawCoolDown()J", at = @At("HEAD"), remap = false)
    private void cyberpunk$shiftDrawTimestamp(CallbackInfoReturnable<Long> cir) {
        // Shifted only for the length of getDrawCoolDown, so the cooldown is computed from the
        // shifted timestamp.
        this.cyberpunk$drawShift = TacZTemporalCompat.shiftTimestamp(
                this, "drawTimestamp");
    }

    @Inject(method = "getDrawCoolDown()J", at = @At("RETURN"), remap = false)
    private void cyberpunk$restoreDrawTimestamp(CallbackInfoReturnable<Long> cir) {
        TacZTemporalCompat.restoreTimestamp(this.cyberpunk$drawShift);
        this.cyberpunk$drawShift = TacZTemporalCompat.INACTIVE_SHIFT;
    }
}
