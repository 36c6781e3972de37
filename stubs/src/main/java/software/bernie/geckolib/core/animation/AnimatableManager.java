// Stand-in for the host's software.bernie.geckolib.core.animation.AnimatableManager, not the real class.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    public static final class ControllerRegistrar {
        /**
         * Controllers are dropped in this stub; GeckoLib registers each one with the manager.
         */
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            return this;
        }
    }
}
