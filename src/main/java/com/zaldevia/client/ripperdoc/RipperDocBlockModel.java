/*
 * Points GeckoLib at the ripperdoc block entity's geometry, texture and animation files. The three
 * locations are resolved once during class initialization through resource, so a malformed path
 * stops class loading instead of surfacing at render time. Each getter then returns the same
 * constant whatever animatable it is given.
 */
package com.zaldevia.client.ripperdoc;

import com.zaldevia.content.ripperdoc.RipperDocBlockEntity;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class RipperDocBlockModel extends GeoModel<RipperDocBlockEntity> {

    private static final ResourceLocation MODEL = resource("geo/ripperdoc.geo.json");
    private static final ResourceLocation TEXTURE = resource("textures/block/ripperdoc.png");
    /**
     * Both painting station models also use this animation file.
     */
    private static final ResourceLocation ANIMATION = resource("animations/ripperdoc.animation.json");

    @Override
    public ResourceLocation getModelResource(RipperDocBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RipperDocBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RipperDocBlockEntity animatable) {
        return ANIMATION;
    }

    /**
     * Builds the id by parsing "project_zaldevia:" + path, and stops with the path in the
     * message if parsing returns null.
     */
    private static ResourceLocation resource(String path) {
        return Objects.requireNonNull(
                ResourceLocation.m_135820_("project_zaldevia:" + path),
                "Invalid resource path: " + path);
    }
}
