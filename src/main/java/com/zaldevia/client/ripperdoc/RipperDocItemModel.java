/*
 * Supplies the ripperdoc item with the same geometry, texture and animation files as the block
 * model, so the held or inventory item matches the placed block. The locations are fixed at class
 * initialization and returned unchanged by every getter.
 */
package com.zaldevia.client.ripperdoc;

import com.zaldevia.content.ripperdoc.RipperDocBlockItem;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class RipperDocItemModel extends GeoModel<RipperDocBlockItem> {

    private static final ResourceLocation MODEL = resource("geo/ripperdoc.geo.json");
    private static final ResourceLocation TEXTURE = resource("textures/block/ripperdoc.png");
    private static final ResourceLocation ANIMATION = resource("animations/ripperdoc.animation.json");

    @Override
    public ResourceLocation getModelResource(RipperDocBlockItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RipperDocBlockItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RipperDocBlockItem animatable) {
        return ANIMATION;
    }

    private static ResourceLocation resource(String path) {
        // Parses "project_zaldevia:" plus the path; a null parse result throws with the bad path
        // in the message, and during static setup that fails the class load.
        return Objects.requireNonNull(
                ResourceLocation.m_135820_("project_zaldevia:" + path),
                "Invalid resource path: " + path);
    }
}
