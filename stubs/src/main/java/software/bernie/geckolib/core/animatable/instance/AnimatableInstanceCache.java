// Stand-in for the host's software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache, not the real class.
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class AnimatableInstanceCache {
    public AnimatableInstanceCache(GeoAnimatable animatable) {
    }

    /**
     * A fresh manager each call; GeckoLib's caches reuse one per id.
     */
    public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        return new AnimatableManager<>();
    }
}
