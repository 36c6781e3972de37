/*
 * Draws Palladium's GeckoLib first-person arm in a different pose basis, but only for a client
 * player whose arm FirstPersonTestGeoRig forces and whose current
 * BedrockFirstPersonHandMatrixContext frame names the same arm. The HEAD handler makes a PoseStack
 * call, then applies the inverse of the vanilla hand matrix rebuilt from the frame's equipped and
 * swing progress, then a fixed offset. It records in a per-thread flag that it changed the stack.
 * The RETURN handler makes the balancing PoseStack call only when that flag is set, then clears
 * the flag, so the two handlers act as a pair around each renderArm call.
 */
package com.zaldevia.mixin.palladium;

import com.zaldevia.client.animation.bedrock.BedrockFirstPersonHandMatrixContext;
import com.zaldevia.client.animation.bedrock.FirstPersonArmVanillaTransforms;
import com.zaldevia.client.animation.bedrock.FirstPersonTestGeoRig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.threetag.palladium.util.context.DataContext;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.threetag.palladium.compat.geckolib.renderlayer.GeckoRenderLayer", remap = false)
public abstract class PalladiumGeckoFirstPersonArmPoseStackMixin {
    /**
     * Links the HEAD and RETURN handlers for one instance on one thread; it is true only when the
     * HEAD handler changed the PoseStack and the RETURN handler must undo that change.
     */
    @Unique
    private final ThreadLocal<Boolean> zaldevia$firstPersonPoseStackPushed = ThreadLocal.withInitial(() -> false);

    @Inject(method = "renderArm(Lnet/threetag/palladium/util/context/DataContext;" +
            "Lnet/minecraft/world/entity/HumanoidArm;" +
            "Lnet/minecraft/client/renderer/entity/player/PlayerRenderer;" +
            "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), remap = false)
    private void zaldevia$enterCustomFirstPersonArmBasis(DataContext dataContext, HumanoidArm arm,
                                                           PlayerRenderer renderer, PoseStack poseStack,
                                                           MultiBufferSource buffer, int light, CallbackInfo ci) {
        // Reset first, so a flag left set by an earlier call that never reached RETURN cannot make
        // this call's RETURN handler undo a change it did not make.
        this.zaldevia$firstPersonPoseStackPushed.set(false);
        // Non-player entities get Palladium's arm rendering unchanged, and the flag stays false.
        if (!(dataContext.getLivingEntity() instanceof AbstractClientPlayer player)) {
            return;
        }

        if (!FirstPersonTestGeoRig.shouldForceArm(player, arm)) {
            return;
        }

        // Without a frame, or with a frame for the other arm, nothing is changed, because the
        // matrix rebuilt below comes from this frame's values.
        BedrockFirstPersonHandMatrixContext.Frame frame = BedrockFirstPersonHandMatrixContext.peek();
        if (frame == null || frame.arm() != arm) {
            return;
        }

        // Cancel the vanilla first-person hand transform so the arm renders in the custom basis.
        poseStack.m_85836_();
        // The result is copied into a new Matrix4f before invert(), which works in place, so the
        // matrix returned by vanillaRenderPlayerArmMatrix is not altered.
        Matrix4f inverseVanillaHand = new Matrix4f(FirstPersonArmVanillaTransforms.vanillaRenderPlayerArmMatrix(
                frame.equippedProgress(), frame.swingProgress(), arm)).invert();
        poseStack.m_252931_(inverseVanillaHand);
        // The fixed z offset of -0.42 is applied after the inverse, so it is expressed in the
        // basis left once the vanilla hand matrix is undone.
        poseStack.m_252880_(0.0F, 0.0F, -0.42F);
        // Set only after all three PoseStack calls have run, so the RETURN handler balances
        // exactly what was done here.
        this.zaldevia$firstPersonPoseStackPushed.set(true);
    }

    @Inject(method = "renderArm(Lnet/threetag/palladium/util/context/DataContext;" +
            "Lnet/minecraft/world/entity/HumanoidArm;" +
            "Lnet/minecraft/client/renderer/entity/player/PlayerRenderer;" +
            "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"), remap = false)
    private void zaldevia$leaveCustomFirstPersonArmBasis(DataContext dataContext, HumanoidArm arm,
                                                           PlayerRenderer renderer, PoseStack poseStack,
                                                           MultiBufferSource buffer, int light, CallbackInfo ci) {
        // When the flag is false the HEAD handler returned early and did not touch the stack, so
        // this handler leaves it alone too.
        if (this.zaldevia$firstPersonPoseStackPushed.get()) {
            poseStack.m_85849_();
        }
        // remove() drops this thread's value, so the next get() returns the initial false.
        this.zaldevia$firstPersonPoseStackPushed.remove();
    }
}
