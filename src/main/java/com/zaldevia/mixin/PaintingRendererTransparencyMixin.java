/*
 * Changes how paintings are drawn. The atlas render type for every painting comes from
 * RenderType.m_110470_ in place of entitySolid, and the renderPainting call inside render passes
 * through a variant check. A DAVID_GRAVE_VARIANT painting at 16 by 32 gets only one front quad per
 * 16-unit tile, textured with the front sprite. Every other painting goes through the Invoker to
 * the target's renderPainting with unchanged arguments. The front-only path works out light and
 * texture coordinates per tile and writes each vertex through cyberpunk$vertex.
 */
package com.zaldevia.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.PaintingRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(PaintingRenderer.class)
public abstract class PaintingRendererTransparencyMixin {
    /**
     * Registry id compared with each rendered painting's variant; only this id, together with the
     * size check, takes the front-only path.
     */
    private static final ResourceLocation DAVID_GRAVE_VARIANT = ResourceLocation.fromNamespaceAndPath("project_zaldevia", "david_grave");

    @Redirect(
            method = "render(Lnet/minecraft/world/entity/decoration/Painting;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/RenderType;entitySolid(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"
            )
    )
    private RenderType cyberpunk$useTranslucentPaintingLayer(ResourceLocation atlasLocation) {
        // This redirect has no condition, so every painting drawn through render uses this layer,
        // not only the special variant.
        return RenderType.m_110470_(atlasLocation);
    }

    @Redirect(
            method = "render(Lnet/minecraft/world/entity/decoration/Painting;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/PaintingRenderer;renderPainting(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/entity/decoration/Painting;IILnet/minecraft/client/renderer/texture/TextureAtlasSprite;Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;)V"
            )
    )
    private void cyberpunk$renderWithoutInternalFrameForTransparentVariant(PaintingRenderer renderer, PoseStack poseStack, VertexConsumer vertexConsumer, Painting painting, int width, int height, TextureAtlasSprite frontSprite, TextureAtlasSprite backSprite) {
        // The variant's registry id is looked up on every call, so a painting is special-cased by
        // its id and size, not by its sprites.
        PaintingVariant variant = painting.m_28554_().m_203334_();
        ResourceLocation variantId = BuiltInRegistries.f_257051_.m_7981_(variant);
        // Both the id and the exact 16 by 32 size must match; the same variant at any other width
        // or height uses renderPainting with its backSprite.
        if (DAVID_GRAVE_VARIANT.equals(variantId) && width == 16 && height == 32) {
            cyberpunk$renderFrontOnlyPainting(poseStack, vertexConsumer, painting, width, height, frontSprite);
            return;
        }
        cyberpunk$invokeRenderPainting(poseStack, vertexConsumer, painting, width, height, frontSprite, backSprite);
    }

    private static void cyberpunk$renderFrontOnlyPainting(PoseStack poseStack, VertexConsumer vertexConsumer, Painting painting, int width, int height, TextureAtlasSprite frontSprite) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix4f = pose.m_252922_();
        Matrix3f matrix3f = pose.m_252943_();
        // Quads are centred on the origin: for 16 by 32, minX is -8 and minY is -16, so the single
        // column spans x from -8 to 8 and the two rows span y from -16 to 0 and from 0 to 16.
        float minX = (float) (-width) / 2.0F;
        float minY = (float) (-height) / 2.0F;
        // Integer division gives one column and two rows for 16 by 32, so uStep is 16 and vStep is
        // 8, splitting the sprite's coordinate range evenly across the tiles.
        int tilesX = width / 16;
        int tilesY = height / 16;
        double uStep = 16.0D / (double) tilesX;
        double vStep = 16.0D / (double) tilesY;

        for (int tileX = 0; tileX < tilesX; ++tileX) {
            for (int tileY = 0; tileY < tilesY; ++tileY) {
                float x1 = minX + (float) ((tileX + 1) * 16);
                float x0 = minX + (float) (tileX * 16);
                float y1 = minY + (float) ((tileY + 1) * 16);
                float y0 = minY + (float) (tileY * 16);
                int blockX = painting.m_146903_();
                // Light is sampled at the block under each tile's centre: the lower row (y0 -16,
                // y1 0) uses floor(painting y - 0.5) and the upper row uses floor(painting y +
                // 0.5).
                int blockY = Mth.m_14107_(painting.m_20186_() + (y1 + y0) / 2.0F / 16.0F);
                int blockZ = painting.m_146907_();
                Direction direction = painting.m_6350_();
                // Only the coordinate along the wall is shifted by the tile centre, with a sign
                // set by facing. For the single 16-wide column, x0 + x1 is 0, so blockX or blockZ
                // becomes the floor of the painting's own coordinate.
                if (direction == Direction.NORTH) {
                    blockX = Mth.m_14107_(painting.m_20185_() + (x1 + x0) / 2.0F / 16.0F);
                }

                if (direction == Direction.WEST) {
                    blockZ = Mth.m_14107_(painting.m_20189_() - (x1 + x0) / 2.0F / 16.0F);
                }

                if (direction == Direction.SOUTH) {
                    blockX = Mth.m_14107_(painting.m_20185_() - (x1 + x0) / 2.0F / 16.0F);
                }

                if (direction == Direction.EAST) {
                    blockZ = Mth.m_14107_(painting.m_20189_() + (x1 + x0) / 2.0F / 16.0F);
                }

                int packedLight = LevelRenderer.m_109541_(painting.m_9236_(), new BlockPos(blockX, blockY, blockZ));
                // u runs from high to low as tileX grows, and v does the same with tileY. For
                // tileY 0 in the 16 by 32 case, v1 reads the sprite at 16 and v0 at 8; for tileY
                // 1, they read at 8 and 0.
                float u1 = frontSprite.m_118367_(uStep * (double) (tilesX - tileX));
                float u0 = frontSprite.m_118367_(uStep * (double) (tilesX - (tileX + 1)));
                float v1 = frontSprite.m_118393_(vStep * (double) (tilesY - tileY));
                float v0 = frontSprite.m_118393_(vStep * (double) (tilesY - (tileY + 1)));
                // Four vertices per tile at z -0.5 with normal (0, 0, -1) form a single quad; this
                // path never draws backSprite and emits no other faces.
                cyberpunk$vertex(matrix4f, matrix3f, vertexConsumer, x1, y0, u0, v1, -0.5F, 0, 0, -1, packedLight);
                cyberpunk$vertex(matrix4f, matrix3f, vertexConsumer, x0, y0, u1, v1, -0.5F, 0, 0, -1, packedLight);
                cyberpunk$vertex(matrix4f, matrix3f, vertexConsumer, x0, y1, u1, v0, -0.5F, 0, 0, -1, packedLight);
                cyberpunk$vertex(matrix4f, matrix3f, vertexConsumer, x1, y1, u0, v0, -0.5F, 0, 0, -1, packedLight);
            }
        }
    }

    private static void cyberpunk$vertex(Matrix4f pose, Matrix3f normal, VertexConsumer consumer, float x, float y, float u, float v, float z, int normalX, int normalY, int normalZ, int packedLight) {
        // Every vertex gets colour 255 on all four channels, so the sprite is drawn untinted and
        // at full vertex alpha.
        consumer.m_252986_(pose, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, (float) normalX, (float) normalY, (float) normalZ)
                .m_5752_();
    }

    /**
     * Exposes the target's own renderPainting so the redirect can fall back to it, since the
     * redirected call site no longer invokes it.
     */
    @Invoker("renderPainting")
    protected abstract void cyberpunk$invokeRenderPainting(PoseStack poseStack, VertexConsumer vertexConsumer, Painting painting, int width, int height, TextureAtlasSprite frontSprite, TextureAtlasSprite backSprite);
}
