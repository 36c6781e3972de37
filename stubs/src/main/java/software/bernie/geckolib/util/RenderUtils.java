// Stand-in for the host's software.bernie.geckolib.util.RenderUtils, not the real class.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class RenderUtils {
    /**
     * Every method here leaves the pose stack unchanged, unlike GeckoLib's.
     */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
    }
}
