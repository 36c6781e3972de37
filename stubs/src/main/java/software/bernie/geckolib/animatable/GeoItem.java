// Stand-in for the host's software.bernie.geckolib.animatable.GeoItem, not the real class.
package software.bernie.geckolib.animatable;

public interface GeoItem extends SingletonGeoAnimatable {
}
