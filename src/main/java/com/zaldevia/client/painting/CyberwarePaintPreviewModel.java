/*
 * Supplies GeckoLib with model, texture and animation resources for the preview animatable,
 * falling back to fixed bundled resources when neither the animatable nor its asset provides one.
 */
package com.zaldevia.client.painting;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CyberwarePaintPreviewModel extends GeoModel<CyberwarePaintPreviewAnimatable> {
    private static final ResourceLocation FALLBACK_MODEL = ResourceLocation.fromNamespaceAndPath(
            "project_zaldevia",
            "geo/gorilla_arm_left.geo.json"
    );
    private static final ResourceLocation FALLBACK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "project_zaldevia",
            "textures/models/gorilla_arm_texture.png"
    );
    private static final ResourceLocation FALLBACK_ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "project_zaldevia",
            "animations/ripperdoc.animation.json"
    );

    @Override
    public ResourceLocation getModelResource(CyberwarePaintPreviewAnimatable animatable) {
        ResourceLocation previewModel = animatable.previewModel();
        // previewModel already falls back to the asset's model, so this fallback applies only when
        // there is neither an override nor an asset.
        return previewModel == null ? FALLBACK_MODEL : previewModel;
    }

    @Override
    public ResourceLocation getTextureResource(CyberwarePaintPreviewAnimatable animatable) {
        // The texture override comes first, then the asset's texture, then the bundled fallback.
        if (animatable.texture() != null) {
            return animatable.texture();
        }
        return animatable.asset() == null ? FALLBACK_TEXTURE : animatable.asset().texture();
    }

    @Override
    public ResourceLocation getAnimationResource(CyberwarePaintPreviewAnimatable animatable) {
        // Animation has no override; it comes from the asset alone, or from the fallback when no
        // asset is set.
        return animatable.asset() == null ? FALLBACK_ANIMATION : animatable.asset().animation();
    }
}
