// Stand-in for the host's software.bernie.geckolib.core.animation.AnimationController, not the real class.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    /**
     * Keeps nothing here; the state handler never runs, unlike GeckoLib.
     */
    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
    }

    public void setAnimation(RawAnimation rawAnimation) {
    }

    public void setAnimationSpeed(double speed) {
    }

    public void forceAnimationReset() {
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
