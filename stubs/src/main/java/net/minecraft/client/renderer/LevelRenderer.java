// Stand-in for the host's net.minecraft.client.renderer.LevelRenderer, not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    /**
     * This returns one fixed light value for any level and position, unlike the host.
     */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) { return LightTexture.f_173040_; }

    public static void m_109608_(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                 float red, float green, float blue, float alpha) { }
}
