// Stand-in for the host's software.bernie.geckolib.loading.json.raw.ModelProperties, not the real class.
package software.bernie.geckolib.loading.json.raw;

public record ModelProperties(double textureWidth, double textureHeight) {
}
