/*
 * Scales the duration in milliseconds that TACZ's AnimateGeoItemRenderer passes to
 * KeepingItemRenderer.keep inside tryExit, using
 * TacZClientTemporalCompat.scaleLocalDurationMillis.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.client.compat.tacz.TacZClientTemporalCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer", remap = false)
public abstract class TacZAnimateGeoItemRendererTemporalMixin {
    /**
     * index = 1 selects the long duration argument of keep(ItemStack, long); the ItemStack
     * argument is not touched.
     */
    @ModifyArg(
            method = "tryExit(Lnet/minecraft/world/item/ItemStack;J)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/api/client/other/KeepingItemRenderer;keep(Lnet/minecraft/world/item/ItemStack;J)V"
            ),
            index = 1,
            remap = false
    )
    private long cyberpunk$scaleKeptItemDuration(long durationMillis) {
        return TacZClientTemporalCompat.scaleLocalDurationMillis(durationMillis);
    }
}
