/*
 * Lets the client lower a float literal in GameRenderer.tickFov while optics zoom asks for it.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.FaceCyberwareClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(GameRenderer.class)
public abstract class GameRendererOpticsFovClampMixin {
    /**
     * With no ordinal, every 0.1F literal in tickFov becomes 0.02F when the check is true.
     * Otherwise the literal is kept.
     */
    @ModifyConstant(
            method = "tickFov",
            constant = @Constant(floatValue = 0.1F)
    )
    private float cyberpunk$allowOpticsFovFloorBelowVanilla(final float originalFloor) {
        return FaceCyberwareClient.shouldLowerFovFloorForOpticsZoom() ? 0.02F : originalFloor;
    }
}
