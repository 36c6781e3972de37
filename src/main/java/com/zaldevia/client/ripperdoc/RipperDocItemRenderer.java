package com.zaldevia.client.ripperdoc;

import com.zaldevia.content.ripperdoc.RipperDocBlockItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Plain GeckoLib renderer for the ripperdoc item, drawing the item model that shares the block's
 * files.
 */
public final class RipperDocItemRenderer extends GeoItemRenderer<RipperDocBlockItem> {

    public RipperDocItemRenderer() {
        // Adds nothing to GeckoLib's default item rendering; everything comes from the model.
        super(new RipperDocItemModel());
    }

}
