// Stand-in for the host's net.threetag.palladium.util.RenderUtil, not the real class.
package net.threetag.palladium.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RenderUtil {
    /**
     * Leaves the pose stack unrotated, unlike Palladium's.
     */
    public static void faceVec(PoseStack poseStack, Vec3 origin, Vec3 target) {
    }

    public static void renderFilledBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha, int packedLight) {
    }
}
