/*
 * Holds the state the paint preview renders from: the asset, optional texture and model overrides,
 * an animation name and a separate pick animation key. update installs a new asset, clears the
 * model override and makes the pick key equal to the animation name. Code that measures models,
 * such as the model-center helper, swaps the preview model temporarily and restores it through
 * previewModelOverride. The only animation controller loops whichever name is chosen, or stops
 * when none is set.
 */
package com.zaldevia.client.painting;

import com.zaldevia.paint.CyberwarePaintAsset;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class CyberwarePaintPreviewAnimatable implements GeoAnimatable {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private CyberwarePaintAsset asset;
    private ResourceLocation texture;
    private ResourceLocation previewModel;
    private String animationName = "";
    private String pickAnimationKey = "";

    public CyberwarePaintAsset asset() {
        return this.asset;
    }

    public ResourceLocation texture() {
        return this.texture;
    }

    public void setTexture(ResourceLocation texture) {
        this.texture = texture;
    }

    /**
     * The override wins; otherwise the asset's model is used, and the result is null when there is
     * no asset.
     */
    public ResourceLocation previewModel() {
        if (this.previewModel != null) {
            return this.previewModel;
        }
        return this.asset == null ? null : this.asset.model();
    }

    /**
     * Raw override without the asset fallback, so callers can save and later restore exactly what
     * was set.
     */
    public ResourceLocation previewModelOverride() {
        return this.previewModel;
    }

    public void setPreviewModel(ResourceLocation previewModel) {
        this.previewModel = previewModel;
    }

    public void update(CyberwarePaintAsset asset, ResourceLocation texture, String animationName) {
        this.asset = asset;
        this.texture = texture;
        this.previewModel = null;
        this.animationName = animationName == null ? "" : animationName;
        // The pick key is reset alongside the animation name so that an earlier pick key does not
        // carry over to the new asset.
        this.pickAnimationKey = this.animationName;
    }

    public String pickAnimationKey() {
        return this.pickAnimationKey;
    }

    public void setPickAnimationKey(String animationName) {
        this.pickAnimationKey = animationName == null ? "" : animationName;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController[]{new AnimationController(this, "main_controller", 0, state -> {
            // A non-blank pick key takes priority over the base animation name; if both are blank
            // the controller stops.
            String animation = this.pickAnimationKey.isBlank() ? this.animationName : this.pickAnimationKey;
            if (animation.isBlank()) {
                return PlayState.STOP;
            }
            return state.setAndContinue(RawAnimation.begin().thenLoop(animation));
        })});
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Uses the game time of the client's world as the animation tick, or 0 when no world is
     * loaded.
     */
    public double getTick(Object object) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return 0.0;
        }
        return (double)minecraft.f_91073_.m_46467_();
    }
}
