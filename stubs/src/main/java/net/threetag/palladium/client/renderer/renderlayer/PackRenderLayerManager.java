// Stand-in for the host's net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager, not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class PackRenderLayerManager {
    private static final PackRenderLayerManager INSTANCE = new PackRenderLayerManager();

    public static PackRenderLayerManager getInstance() {
        return INSTANCE;
    }

    // No render layers are loaded by the stand-in.
    @Nullable
    public IPackRenderLayer getLayer(ResourceLocation id) {
        return null;
    }
}
