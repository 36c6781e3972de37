/*
 * After Palladium's GeckoLib render-layer model runs applyBaseTransformations, this makes the
 * right or left arm bone named by the current BedrockFirstPersonHandMatrixContext frame visible
 * again. It does so only for a client player whose arm FirstPersonTestGeoRig forces, or for whom
 * GorillaArmsClientState reports a visible gorilla. The entity and both bones come from shadowed
 * fields of the target model.
 */
package com.zaldevia.mixin.palladium;

import com.zaldevia.client.GorillaArmsClientState;
import com.zaldevia.client.animation.bedrock.BedrockFirstPersonHandMatrixContext;
import com.zaldevia.client.animation.bedrock.FirstPersonTestGeoRig;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;

@Pseudo
@Mixin(targets = "net.threetag.palladium.compat.geckolib.renderlayer.GeckoRenderLayerModel", remap = false)
public abstract class PalladiumGeckoFirstPersonArmVisibilityMixin {
    /**
     * Shadowed state of the target model; the entity may be a non-player and the bones may be
     * null, and both cases are checked below.
     */
    @Shadow protected Entity currentEntity;
    @Shadow protected GeoBone rightArm;
    @Shadow protected GeoBone leftArm;

    @Inject(method = "applyBaseTransformations", at = @At("TAIL"), remap = false)
    private void zaldevia$keepFirstPersonCyberwareArmVisible(HumanoidModel<?> baseModel, CallbackInfo ci) {
        // With no frame, or when the entity is not a client player, the bones keep whatever
        // visibility applyBaseTransformations gave them.
        BedrockFirstPersonHandMatrixContext.Frame frame = BedrockFirstPersonHandMatrixContext.peek();
        if (frame == null
                || !(this.currentEntity instanceof AbstractClientPlayer player)) {
            return;
        }

        HumanoidArm arm = frame.arm();
        boolean layerCreatedVisiblePart = FirstPersonTestGeoRig.shouldForceArm(player, arm)
                || GorillaArmsClientState.hasVisibleGorilla(player);
        if (!layerCreatedVisiblePart) {
            return;
        }

        // Any arm value other than RIGHT selects the left bone.
        GeoBone armBone = arm == HumanoidArm.RIGHT ? this.rightArm : this.leftArm;
        if (armBone == null) {
            return;
        }

        // Show the rendered arm's bone again after the base transformations have been applied.
        armBone.setHidden(false);
    }
}
