// Stand-in for the host's software.bernie.geckolib.animatable.SingletonGeoAnimatable, not the real class.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    static void registerSyncedAnimatable(GeoAnimatable animatable) {
    }

    @Override
    default double getTick(Object object) {
        return 0;
    }
}
