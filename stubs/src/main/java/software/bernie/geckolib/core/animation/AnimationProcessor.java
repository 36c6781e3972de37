// Stand-in for the host's software.bernie.geckolib.core.animation.AnimationProcessor, not the real class.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimationProcessor<T extends GeoAnimatable> {
    public void setActiveModel(BakedGeoModel model) {
    }

    /**
     * Stores no bone, unlike GeckoLib.
     */
    public void registerGeoBone(GeoBone bone) {
    }
}
