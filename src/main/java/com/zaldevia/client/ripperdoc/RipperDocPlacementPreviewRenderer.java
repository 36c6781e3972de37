/*
 * Gives client-side feedback while the player holds a ripperdoc item. Each frame it outlines the
 * 3×3×3 block grid the structure would occupy, white when RipperDocBlock says it fits and red when
 * it does not. A right-click on a block runs the same placement check and, on failure, starts a
 * short red flash that the frame renderer reads from shared static state. Both handlers find the
 * target through the same steps, so changing one without the other makes the preview disagree with
 * the click check.
 */
package com.zaldevia.client.ripperdoc;

import com.zaldevia.client.ShaderCompat;
import com.zaldevia.client.WorldJoinLoadDebugProfiler;
import com.zaldevia.content.ripperdoc.RipperDocBlock;
import com.zaldevia.content.ripperdoc.RipperDocBlockItem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RipperDocPlacementPreviewRenderer {

    /**
     * How long the outline stays red after a failed click, in milliseconds.
     */
    private static final long RED_FLASH_DURATION_MS = 600L;
    /**
     * A shared immediate buffer source used only for these outlines and flushed at the end of each
     * draw.
     */
    private static final BufferBuilder PREVIEW_RENDER_BUFFER = new BufferBuilder(256);
    private static final MultiBufferSource.BufferSource PREVIEW_RENDER_SOURCE =
            MultiBufferSource.m_109898_(PREVIEW_RENDER_BUFFER);
    /**
     * Wall-clock time until which the outline is forced red; 0 means no flash is active.
     */
    private static long failFlashUntilMs = 0;
    /**
     * Together these identify the last frame drawn; Integer.MIN_VALUE marks that none has been
     * drawn yet.
     */
    private static int lastRenderTick = Integer.MIN_VALUE;
    private static int lastPartialBits = Integer.MIN_VALUE;

    private RipperDocPlacementPreviewRenderer() {
    }

    /**
     * A click at 10000 ms keeps the outline red until 10600 ms, even if the spot becomes valid in
     * between.
     */
    public static void triggerFailFlash() {
        failFlashUntilMs = System.currentTimeMillis() + RED_FLASH_DURATION_MS;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("RipperDocPlacementPreviewRenderer.onRightClickBlock");
        try {
            if (!event.getLevel().m_5776_()) return;
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null) return;

            // The main hand wins; the off hand is checked only when the main hand holds something
            // else.
            ItemStack held = player.m_21205_();
            if (!(held.m_41720_() instanceof RipperDocBlockItem)) {
                held = player.m_21206_();
                if (!(held.m_41720_() instanceof RipperDocBlockItem)) return;
            }

            BlockPos hitPos = event.getPos();
            Direction clickedFace = event.getFace();
            if (clickedFace == null) return;

            // The structure faces back toward the player, and the controller goes in the block
            // next to the clicked face.
            Direction facing = player.m_6350_().m_122424_();
            BlockPos controllerPos = hitPos.m_121945_(clickedFace);
            BlockPos origin = RipperDocBlock.getOriginFromPartPos(controllerPos, facing, 1, 0, 1);

            if (!RipperDocBlock.canPlaceStructure(event.getLevel(), origin, controllerPos, facing)) {
                triggerFailFlash();
            }
        } finally {
            WorldJoinLoadDebugProfiler.endSection("RipperDocPlacementPreviewRenderer.onRightClickBlock", section);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("RipperDocPlacementPreviewRenderer.onRenderLevel");
        try {
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            // Skips drawing when ShaderCompat reports a shadow pass, so the outline is not drawn
            // into it.
            if (ShaderCompat.isRenderingShadowPass()) return;
            // Draw only once per frame, even if the stage fires repeatedly.
            int partialBits = Float.floatToIntBits(event.getPartialTick());
            if (event.getRenderTick() == lastRenderTick && partialBits == lastPartialBits) return;
            lastRenderTick = event.getRenderTick();
            lastPartialBits = partialBits;

            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc.f_91074_;
            if (player == null) return;

            ItemStack held = player.m_21205_();
            if (!(held.m_41720_() instanceof RipperDocBlockItem)) {
                held = player.m_21206_();
                if (!(held.m_41720_() instanceof RipperDocBlockItem)) return;
            }

            HitResult hit = mc.f_91077_;
            if (!(hit instanceof BlockHitResult blockHit)) return;
            if (blockHit.m_6662_() == HitResult.Type.MISS) return;

            Direction facing = player.m_6350_().m_122424_();
            BlockPos controllerPos = blockHit.m_82425_().m_121945_(blockHit.m_82434_());
            BlockPos origin = RipperDocBlock.getOriginFromPartPos(controllerPos, facing, 1, 0, 1);

            Level level = player.m_9236_();
            boolean canPlace = RipperDocBlock.canPlaceStructure(level, origin, controllerPos, facing);
            // The outline is red if the flash from a failed click is still running or if the
            // current spot fails the check.
            boolean forceRed = System.currentTimeMillis() < failFlashUntilMs;
            boolean showRed = forceRed || !canPlace;

            float r = 1.0F;
            float g = showRed ? 0.0F : 1.0F;
            float b = showRed ? 0.0F : 1.0F;
            float lineAlpha = showRed ? 0.9F : 0.7F;

            Camera camera = event.getCamera();
            Vec3 camPos = camera.m_90583_();
            PoseStack ps = event.getPoseStack();
            // Pushes before moving into camera-relative space, so the translation is popped
            // afterwards and does not leak into later rendering at this stage.
            ps.m_85836_();
            ps.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

            VertexConsumer lines = PREVIEW_RENDER_SOURCE.m_6299_(RenderType.m_110504_());

            // Visits every offset from 0 to 2 on each axis, the same grid in which controllerPos
            // is the part at (1, 0, 1).
            for (int x = 0; x < 3; x++) {
                for (int y = 0; y < 3; y++) {
                    for (int z = 0; z < 3; z++) {
                        BlockPos partPos = RipperDocBlock.getPartPos(origin, facing, x, y, z);
                        // Each box is inset by 0.005 on every side, so it is 0.99 blocks wide and
                        // neighbouring boxes do not share lines.
                        LevelRenderer.m_109608_(ps, lines,
                                partPos.m_123341_() + 0.005, partPos.m_123342_() + 0.005, partPos.m_123343_() + 0.005,
                                partPos.m_123341_() + 0.995, partPos.m_123342_() + 0.995, partPos.m_123343_() + 0.995,
                                r, g, b, lineAlpha);
                    }
                }
            }

            PREVIEW_RENDER_SOURCE.m_109911_();
            ps.m_85849_();
        } finally {
            // Runs on every path, including the early returns, so each profiler section that was
            // begun is closed.
            WorldJoinLoadDebugProfiler.endSection("RipperDocPlacementPreviewRenderer.onRenderLevel", section);
        }
    }
}
