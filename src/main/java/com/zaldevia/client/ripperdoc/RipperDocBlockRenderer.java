/*
 * Renders the ripperdoc block entity through GeckoLib with a new RipperDocBlockModel and, unlike
 * the painting station renderer, adds no glow layer.
 */
package com.zaldevia.client.ripperdoc;

import com.zaldevia.content.ripperdoc.RipperDocBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class RipperDocBlockRenderer extends GeoBlockRenderer<RipperDocBlockEntity> {

    public RipperDocBlockRenderer(BlockEntityRendererProvider.Context context) {
        super(new RipperDocBlockModel());
    }

}
