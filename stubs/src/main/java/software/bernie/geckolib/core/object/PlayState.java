// Stand-in for the host's software.bernie.geckolib.core.object.PlayState, not the real class.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
