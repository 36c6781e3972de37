/*
 * Draws a paint asset's preview parts inside the screen's fixed panel through GeckoLib. For each
 * part, the one animatable is switched to that part's model and texture and its animation is
 * prepared. A pose is then built from panel origin, pan, whole-model pose and the part's rotation
 * offset, and the part is rendered. Depth is cleared before and after the parts are drawn. The
 * caller's model and texture are put back in a finally block even if rendering throws.
 */
package com.zaldevia.client.painting;

import com.zaldevia.paint.CyberwarePaintPreviewPart;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

public final class CyberwarePaintPreviewRenderer extends GeoObjectRenderer<CyberwarePaintPreviewAnimatable> {
	/**
	 * The OpenGL depth buffer bit, used as the clear mask.
	 */
	private static final int GL_DEPTH_BUFFER_BIT = 0x100;

	public CyberwarePaintPreviewRenderer() {
		super(CyberwarePaintPreviewModels.shared());
	}

	@Override
	public RenderType getRenderType(CyberwarePaintPreviewAnimatable animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		return RenderType.m_110452_(texture);
	}

	/**
	 * Draws every preview part into the scissored panel with its own depth buffer contents.
	 */
	public void renderInScreen(GuiGraphics graphics, CyberwarePaintPreviewAnimatable animatable, int leftPos, int topPos,
			float screenScale, Quaternionf orientation, float modelScale, float panX, float panY,
			Map<String, ResourceLocation> runtimeTextures) {
		if (animatable == null || animatable.asset() == null) {
			return;
		}

		int sx = CyberwarePaintPreviewTransform.panelScreenX(leftPos);
		int sy = CyberwarePaintPreviewTransform.panelScreenY(topPos);
		int sw = CyberwarePaintPreviewTransform.PANEL_WIDTH;
		int sh = CyberwarePaintPreviewTransform.PANEL_HEIGHT;

		graphics.m_280262_();
		enableScaledScissor(graphics, sx, sy, sx + sw, sy + sh, screenScale);

		MultiBufferSource.BufferSource bufferSource = graphics.m_280091_();
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableBlend();
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.clearDepth(1.0D);
		RenderSystem.clear(GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
		Lighting.m_166384_();

		// Computed once and shared by every part, so all parts pivot about one point and keep
		// their places relative to each other.
		Vector3f modelCenter = CyberwarePaintModelCenter.getCenter(animatable);
		// Saved so the finally block can restore what the caller had set; the loop overwrites both
		// for every part.
		ResourceLocation previousModel = animatable.previewModelOverride();
		ResourceLocation previousTexture = animatable.texture();

		try {
			for (CyberwarePaintPreviewPart part : animatable.asset().previewParts()) {
				animatable.setPreviewModel(part.model());
				animatable.setTexture(resolveTexture(animatable, part, runtimeTextures));
				// Must follow the model switch, because prepareAnimation bakes and animates
				// whatever model the animatable now reports.
				CyberwarePaintPreviewModels.prepareAnimation(animatable);
				// Read after the switch so that it belongs to this part's model; applyPartPose
				// rotates about it.
				Vector3f partCenter = CyberwarePaintModelCenter.getPartCenter(animatable, part.model());

				PoseStack poseStack = graphics.m_280168_();
				poseStack.m_85836_();
				// Same order as CyberwarePaintPreviewTransform.buildScreenMatrix, which picking
				// relies on; that matrix stops before the part pose.
				CyberwarePaintPreviewTransform.applyPanelOrigin(poseStack, leftPos, topPos);
				CyberwarePaintPreviewTransform.applyScreenPan(poseStack, panX, panY);
				CyberwarePaintPreviewTransform.applyModelPose(poseStack, orientation, modelScale, modelCenter);
				CyberwarePaintPreviewTransform.applyPartPose(poseStack, part, partCenter);

				// Uses the texture set on the animatable above, so each part draws with its own
				// resolved texture.
				RenderType renderType = getRenderType(animatable, getTextureLocation(animatable),
						bufferSource, 0.0F);
				VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);
				// Full-bright packed light
				render(poseStack, animatable, bufferSource, renderType, vertexConsumer, 15728880);
				bufferSource.m_109912_(renderType);
				poseStack.m_85849_();
			}
			bufferSource.m_109911_();
		} finally {
			animatable.setPreviewModel(previousModel);
			animatable.setTexture(previousTexture);

			Lighting.m_84931_();
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.depthMask(true);
			RenderSystem.disableDepthTest();
			// Clearing depth again leaves no preview depth values behind for later GUI drawing.
			RenderSystem.clear(GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
			graphics.m_280618_();
		}
	}

	/** Maps panel coordinates to the scissor rectangle using the given screen scale. */
	private static void enableScaledScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2, float screenScale) {
		// Scale is floored at 0.1, so a zero or negative value still gives a usable rectangle.
		// Lower edges round down and upper edges round up, so partly covered pixels stay inside.
		// Example: x1 190 and x2 460 at scale 1.5 give 285 and 690.
		float scale = Math.max(0.1F, screenScale);
		graphics.m_280588_(
				(int) Math.floor(x1 * scale),
				(int) Math.floor(y1 * scale),
				(int) Math.ceil(x2 * scale),
				(int) Math.ceil(y2 * scale));
	}

	private static ResourceLocation resolveTexture(CyberwarePaintPreviewAnimatable animatable,
			CyberwarePaintPreviewPart part, Map<String, ResourceLocation> runtimeTextures) {
		// Painted textures in runtimeTextures win for their key; a null map or an absent key falls
		// back to the asset's texture for that key.
		if (runtimeTextures != null) {
			ResourceLocation runtime = runtimeTextures.get(part.textureKey());
			if (runtime != null) {
				return runtime;
			}
		}
		return animatable.asset().textureForKey(part.textureKey());
	}
}
