// Stand-in for the host's software.bernie.geckolib.animatable.GeoBlockEntity, not the real class.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoBlockEntity extends GeoAnimatable {
    @Override
    default double getTick(Object blockEntity) {
        return 0;
    }
}
