// Stand-in for the host's software.bernie.geckolib.GeckoLib, not the real class.
package software.bernie.geckolib;

public class GeckoLib {
    public static void initialize() {
    }
}
