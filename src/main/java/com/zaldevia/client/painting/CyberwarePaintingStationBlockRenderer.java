/*
 * Renders the painting station block entity through GeckoLib, using a new
 * CyberwarePaintingStationBlockModel for each renderer.
 */
package com.zaldevia.client.painting;

import com.zaldevia.content.painting.CyberwarePaintingStationBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public final class CyberwarePaintingStationBlockRenderer extends GeoBlockRenderer<CyberwarePaintingStationBlockEntity> {

    public CyberwarePaintingStationBlockRenderer(BlockEntityRendererProvider.Context context) {
        super(new CyberwarePaintingStationBlockModel());
        // Adds GeckoLib's auto-glowing layer, a second pass that draws the model's glowmask
        // texture at full brightness over the base render.
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

}
