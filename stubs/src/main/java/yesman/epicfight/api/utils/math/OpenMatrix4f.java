// Stand-in for the host's yesman.epicfight.api.utils.math.OpenMatrix4f, not the real class.
package yesman.epicfight.api.utils.math;

public class OpenMatrix4f {
}
