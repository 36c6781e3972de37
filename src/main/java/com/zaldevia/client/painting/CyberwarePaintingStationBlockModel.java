/*
 * Supplies GeckoLib with the geometry, texture and animation locations for the painting station
 * block entity. The three locations are built once when the class initializes. Each getter returns
 * its constant whatever animatable it receives, so every station shares one set of assets.
 */
package com.zaldevia.client.painting;

import com.zaldevia.content.painting.CyberwarePaintingStationBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CyberwarePaintingStationBlockModel extends GeoModel<CyberwarePaintingStationBlockEntity> {

    private static final ResourceLocation MODEL =
            resource("geo/cyberware_painting_station.geo.json");

    private static final ResourceLocation TEXTURE =
            resource("textures/block/cyberware_painting_station.png");

    /**
     * Points at the ripperdoc animation file rather than a painting-station one, so the station
     * plays animations defined there.
     */
    private static final ResourceLocation ANIMATION =
            resource("animations/ripperdoc.animation.json");

    @Override
    public ResourceLocation getModelResource(CyberwarePaintingStationBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CyberwarePaintingStationBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(CyberwarePaintingStationBlockEntity animatable) {
        return ANIMATION;
    }

    /**
     * All assets resolve under the project_zaldevia namespace, so paths here are relative to
     * that mod's assets folder.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("project_zaldevia", path);
    }

}
