/*
 * Draws a tint over the screen after the level renders while the local state reports its self
 * overlay active, and hands over to the radial overlay while a SandevistanRadialTransition runs.
 * Each frame, beginFrame recomputes the frame flags from ClientTemporalFieldView and ShaderCompat
 * and steps currentAlpha toward its target by a fixed amount. renderTintOverlay then draws either
 * the radial overlay, if it has something visible, or a fullscreen quad.
 * SandevistanRadialTransition reads TARGET_ALPHA and isSustainedAlphaReadyForRadialHandoff to
 * decide when an activation may finish. withFullscreenOverlayProjection sets up an orthographic,
 * blended draw without depth testing and resets that state afterwards.
 */
package com.zaldevia.client;

import com.zaldevia.sandevistan.TemporalLocalState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SandevistanScreenTintEvents {
    /**
     * Sustained alpha of the fullscreen tint, and also the fixed alpha of the radial overlay.
     */
    static final float TARGET_ALPHA = 0.28F;
    /**
     * Steps are applied per frame, so fade speed depends on frame rate. Fading in takes 4 frames
     * (0.08, 0.16, 0.24, 0.28), and fading out from 0.28 takes 6 frames.
     */
    private static final float FADE_IN_PER_FRAME = 0.08F;
    private static final float FADE_OUT_PER_FRAME = 0.05F;
    static final int TINT_RGB = 0x22B14C;
    private static float currentAlpha = 0.0F;
    /**
     * Cleared by beginFrame so the flags, and the alpha step, are computed once per frame.
     */
    private static boolean frameStatePrepared = false;
    private static boolean frameLocalOverlayActive = false;
    private static boolean frameUseTint = false;
    /**
     * Read once at class load. Any value other than "true", ignoring case, turns the radial
     * overlay off, so the fullscreen tint is used instead.
     */
    private static final boolean RADIAL_OVERLAY_ENABLED = Boolean.parseBoolean(
        System.getProperty("project_zaldevia.sandevistanRadialOverlayEnabled", "true")
    );
    private SandevistanScreenTintEvents() {
    }

    private static void updateAlpha(boolean active) {
        float targetAlpha = active ? TARGET_ALPHA : 0.0F;
        float step = active ? FADE_IN_PER_FRAME : FADE_OUT_PER_FRAME;
        currentAlpha = approach(currentAlpha, targetAlpha, step);
    }

    /**
     * With no level or player the alpha drops to 0 at once instead of fading.
     */
    private static void prepareFrameState(Minecraft mc) {
        frameStatePrepared = true;
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            frameLocalOverlayActive = false;
            frameUseTint = false;
            currentAlpha = 0.0F;
            return;
        }

        TemporalLocalState localState = ClientTemporalFieldView.getLocalState();
        boolean shaderPackInUse = ShaderCompat.isShaderPackInUse();
        // A shadow pass only matters when a shader pack is in use; no tint is drawn into it.
        boolean shadowPass = shaderPackInUse && ShaderCompat.isRenderingShadowPass();
        boolean localOverlayActive = localState.selfOverlayActive();
        // The tint path stays on while a radial transition runs, even after the local overlay is
        // off, so the deactivation can still be drawn.
        boolean hasLocalScreenTint = localOverlayActive || SandevistanRadialTransition.isRunning();
        boolean useTint = hasLocalScreenTint && !shadowPass;

        frameLocalOverlayActive = localOverlayActive;
        frameUseTint = useTint;
        // Alpha follows only the local overlay. During a deactivation it therefore fades out while
        // the radial overlay animates.
        updateAlpha(localOverlayActive);
    }

    /**
     * Recomputes if this frame has not been prepared yet, and every time the level or player is
     * missing.
     */
    private static void ensureFrameState(Minecraft mc) {
        if (!frameStatePrepared || mc.f_91073_ == null || mc.f_91074_ == null) {
            prepareFrameState(mc);
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // beginFrame runs before each draw at this stage, which makes the alpha advance exactly
        // once per frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            beginFrame();
            renderScreenTint(event.getPartialTick());
        }
    }

    public static void beginFrame() {
        frameStatePrepared = false;
        prepareFrameState(Minecraft.m_91087_());
    }

    /**
     * One quad covers the window. With y = 0 at the top of the projection, the height coordinate
     * is the bottom edge.
     */
    private static void renderFullscreenTint(Minecraft mc, float alphaFraction) {
        final int color = tintColorFromAlpha(alphaFraction);
        withFullscreenOverlayProjection(mc, (width, height) -> {
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            appendColorVertex(builder, 0.0F, height, color);
            appendColorVertex(builder, width, height, color);
            appendColorVertex(builder, width, 0.0F, color);
            appendColorVertex(builder, 0.0F, 0.0F, color);
            BufferUploader.m_231202_(builder.m_231175_());
        });
    }

    public static void renderScreenTint(float partialTick) {
        renderTintOverlay(partialTick);
    }

    private static void renderTintOverlay(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        ensureFrameState(mc);
        if (!frameUseTint) {
            return;
        }
        boolean radialDrawn = renderRadialOverlay(mc, partialTick);
        // The fullscreen tint is drawn only when the radial overlay was not, and only while the
        // local overlay is active with visible alpha.
        if (!radialDrawn && frameLocalOverlayActive && currentAlpha > 0.001F) {
            renderFullscreenTint(mc, currentAlpha);
        }
    }

    static int tintColorFromAlpha(float alphaFraction) {
        return colorFromRgbAndAlpha(TINT_RGB, alphaFraction);
    }

    static int colorFromRgbAndAlpha(int rgb, float alphaFraction) {
        // Example: an alpha fraction of 0.28 gives 71.4, truncated to 71. It is placed in the top
        // byte above the 24-bit colour.
        int alpha = Mth.m_14045_((int) (resolveTintAlpha(alphaFraction) * 255.0F), 0, 255);
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    static float resolveTintAlpha(float alphaFraction) {
        return Mth.m_14036_(alphaFraction, 0.0F, 1.0F);
    }

    static boolean isSustainedAlphaReadyForRadialHandoff() {
        // Slightly below TARGET_ALPHA. Because approach lands exactly on the target, this becomes
        // true when the fade-in completes.
        return currentAlpha >= 0.279F;
    }

    private static boolean renderRadialOverlay(Minecraft mc, float partialTick) {
        if (!RADIAL_OVERLAY_ENABLED) return false;
        if (!SandevistanRadialTransition.isRunning()) {
            return false;
        }
        float reveal = SandevistanRadialTransition.currentReveal(mc, partialTick);
        float alpha = SandevistanRadialTransition.currentAlpha();
        // Returning false when nothing is visible lets the caller fall back to the fullscreen
        // tint.
        if (reveal <= 0.001F || alpha <= 0.001F) {
            return false;
        }
        SandevistanRadialOverlayRenderer.render(mc, reveal, alpha);
        SandevistanRadialTransition.debugRender("screen", reveal, alpha);
        return true;
    }

    static void withFullscreenOverlayProjection(Minecraft mc, OverlayRenderer renderer) {
        // Maps window pixels with y = 0 at the top. The −2000 model-view translation puts z = 0
        // vertices inside the 1000 to 3000 depth range.
        Matrix4f ortho = (new Matrix4f()).setOrtho(
            0.0F,
            mc.m_91268_().m_85441_(),
            mc.m_91268_().m_85442_(),
            0.0F,
            1000.0F,
            3000.0F
        );
        // The projection and model-view changes made here are undone in the finally block, even if
        // the draw throws.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(ortho, VertexSorting.f_276633_);
        PoseStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.m_85836_();
        modelViewStack.m_166856_();
        modelViewStack.m_252880_(0.0F, 0.0F, -2000.0F);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        try {
            renderer.draw(mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_());
        } finally {
            // State is set to fixed values rather than restored to what it was before: shader
            // colour white, depth test and cull on, blend off.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            modelViewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /**
     * Unpacks an ARGB int into 0..1 channel floats for the vertex colour.
     */
    static void appendColorVertex(BufferBuilder builder, float x, float y, int color) {
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        float alpha = ((color >> 24) & 0xFF) / 255.0F;
        builder.m_5483_(x, y, 0.0).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Moves by at most step without overshooting. For example, 0.24 toward 0.28 with a step of
     * 0.08 gives 0.28.
     */
    private static float approach(float current, float target, float step) {
        if (current < target) {
            return Math.min(target, current + step);
        }
        return Math.max(target, current - step);
    }

    @FunctionalInterface
    interface OverlayRenderer {
        void draw(float width, float height);
    }
}
