// Stand-in for the host's software.bernie.geckolib.cache.object.GeoCube, not the real class.
package software.bernie.geckolib.cache.object;

public record GeoCube(GeoQuad[] quads) {
}
