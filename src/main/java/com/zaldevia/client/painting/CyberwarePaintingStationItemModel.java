/*
 * Gives GeckoLib the asset locations for the painting station when it is shown as an item. It uses
 * the same geometry, texture and animation paths as the block model, so the item and the placed
 * block look and animate alike. Each getter returns a constant fixed at class initialization.
 */
package com.zaldevia.client.painting;

import com.zaldevia.content.painting.CyberwarePaintingStationBlockItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CyberwarePaintingStationItemModel extends GeoModel<CyberwarePaintingStationBlockItem> {

    private static final ResourceLocation MODEL =
            resource("geo/cyberware_painting_station.geo.json");

    private static final ResourceLocation TEXTURE =
            resource("textures/block/cyberware_painting_station.png");

    /**
     * As in the block model, the animation is read from the ripperdoc animation file.
     */
    private static final ResourceLocation ANIMATION =
            resource("animations/ripperdoc.animation.json");

    @Override
    public ResourceLocation getModelResource(CyberwarePaintingStationBlockItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CyberwarePaintingStationBlockItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(CyberwarePaintingStationBlockItem animatable) {
        return ANIMATION;
    }

    /**
     * Builds paths in the project_zaldevia namespace, the same as the block model.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("project_zaldevia", path);
    }

}
