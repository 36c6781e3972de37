// Stand-in for the host's software.bernie.geckolib.core.animation.RawAnimation, not the real class.
package software.bernie.geckolib.core.animation;

public final class RawAnimation {
    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /**
     * Stages are dropped in this stub; GeckoLib appends each one to the animation.
     */
    public RawAnimation thenLoop(String animationName) {
        return this;
    }

    public RawAnimation thenPlay(String animationName) {
        return this;
    }
}
