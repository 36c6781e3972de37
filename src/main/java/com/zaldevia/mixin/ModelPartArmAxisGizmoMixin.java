package com.zaldevia.mixin;

import com.zaldevia.client.animation.ArmAxisGizmoClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws an armed arm-axis gizmo once the part's transform is on the stack, in first and third
 * person alike.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartArmAxisGizmoMixin {
    /**
     * Runs for every ModelPart transformed, not only arms; the stack it passes on holds this
     * part's transform.
     */
    @Inject(method = "translateAndRotate", at = @At("TAIL"))
    private void zaldevia$drawArmAxisGizmo(PoseStack poseStack, CallbackInfo ci) {
        ArmAxisGizmoClient.afterPartTranslateAndRotate((ModelPart) (Object) this, poseStack);
    }
}
