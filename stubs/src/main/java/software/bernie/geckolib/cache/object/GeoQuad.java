// Stand-in for the host's software.bernie.geckolib.cache.object.GeoQuad, not the real class.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
