// Stand-in for the host's net.threetag.palladium.compat.geckolib.renderlayer.GeckoLayerState, not the real class.
package net.threetag.palladium.compat.geckolib.renderlayer;

import net.threetag.palladium.client.renderer.renderlayer.RenderLayerStates;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;

public class GeckoLayerState extends RenderLayerStates.State implements GeoAnimatable {
    private final AnimatableInstanceCache cache = new AnimatableInstanceCache(this);

    public AnimationController<GeckoLayerState> getController(String name) {
        return null;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        return 0;
    }
}
