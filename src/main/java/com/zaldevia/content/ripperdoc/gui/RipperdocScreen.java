/*
 * Draws a cyberware container screen: a themed frame, 20 cyberware slots, the player inventory
 * grid, a player model in a clipped viewport that can be spun and zoomed, category labels, and a
 * capacity bar with an overload warning. The whole panel is drawn under one uniform scale,
 * screenScale, which applyResponsiveLayout derives from the window size. Every mouse handler
 * divides incoming coordinates by that scale before its own hit tests and before passing them to
 * the superclass, so all layout math stays in unscaled panel units. The drag and scroll handlers
 * change the model's yaw, zoom and pan, and the background pass reads them. Each drawing phase is
 * timed as a GuiRenderDebugProfiler section inside the frame that m_88315_ begins and ends.
 */
package com.zaldevia.content.ripperdoc.gui;

import com.zaldevia.client.GuiRenderDebugProfiler;
import com.zaldevia.content.painting.gui.CyberTheme;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.joml.Quaternionf;

/**
 * Layout constants are relative to the panel's top-left corner, which is stored in f_97735_ and
 * f_97736_ and recomputed by applyResponsiveLayout.
 */
public final class RipperdocScreen extends AbstractContainerScreen<RipperdocMenu> {

    /**
     * Passed to RenderSystem.clear after the model is drawn, so the depth the model wrote does not
     * carry into the overlay drawn after it.
     */
    private static final int GL_DEPTH_BUFFER_BIT = 0x00000100;
    private static final int SCREEN_MARGIN = 8;

    private static final int VIEWPORT_LEFT_EDGE = 99;
    private static final int VIEWPORT_RIGHT_EDGE = 185;
    /**
     * Horizontal centre of the viewport: 99 + 86 / 2 = 142.
     */
    private static final int MODEL_CENTER_X = VIEWPORT_LEFT_EDGE + (VIEWPORT_RIGHT_EDGE - VIEWPORT_LEFT_EDGE) / 2;
    /**
     * Vertical anchor handed to the model renderer, 16 pixels above the viewport bottom at 30 +
     * 118 = 148.
     */
    private static final int MODEL_BASE_Y = 132;
    private static final int VIEWPORT_X = VIEWPORT_LEFT_EDGE;
    private static final int VIEWPORT_Y = 30;
    private static final int VIEWPORT_W = 86;
    private static final int VIEWPORT_H = 118;
    /**
     * Right-column labels end at least this far from the panel's right edge.
     */
    private static final int FRAME_PADDING = 8;
    private static final int CAP_BAR_X = 11;
    private static final int CAP_BAR_Y = 24;
    private static final int CAP_BAR_W = 8;
    private static final int CAP_BAR_H = 138;
    private static final int CAP_TEXT_GAP = 3;
    private static final float CAP_TEXT_SCALE = 0.75F;
    private static final int LEFT_LABEL_MIN_X = 20;
    private static final int TOP_ROW_LABEL_Y = 9;
    private static final int OS_SLOT_X = 206;
    private static final int PLAYER_INV_X = 62;
    private static final int PLAYER_INV_Y = 184;
    private static final int PLAYER_HOTBAR_Y = 242;

    private static final int CAP_OK_FILL = 0xFF27C46B;
    private static final int CAP_OVER_FILL = 0xFFE5394A;
    private static final int CAP_OVER_WELL = 0xFF4A1620;

    /**
     * The rendered size is round(42 * zoom), so the zoom range of 1 to 4 gives sizes from 42 to
     * 168.
     */
    private static final float MODEL_BASE_SCALE = 42.0F;
    private static final float MODEL_MIN_ZOOM = 1.0F;
    private static final float MODEL_MAX_ZOOM = 4.0F;

    /**
     * Kept in [0, 360) by the drag handler.
     */
    private float modelYaw = 0.0F;
    private float modelZoom = 1.0F;
    /**
     * Offset of the model anchor from its default point. The scroll handler clamps it to ±(zoom −
     * 1) * 80 and resets it to zero at minimum zoom.
     */
    private float modelPanX = 0.0F;
    private float modelPanY = 0.0F;
    /**
     * Uniform panel scale in [0.1, 1], applied to the pose in m_88315_ and undone for mouse input
     * by toLogicalMouse.
     */
    private float screenScale = 1.0F;
    private boolean draggingModel = false;

    public RipperdocScreen(RipperdocMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The panel is 286 wide and 272 tall, and the value set on the third line is 272 − 94 =
        // 178.
        this.f_97726_ = 286;
        this.f_97727_ = 272;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Recomputes the scale and the panel offsets after the superclass step, so the values it
        // leaves are the ones later drawing and hit tests use.
        applyResponsiveLayout();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        long section = GuiRenderDebugProfiler.startSection();
        CyberTheme.drawScreenFrame(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
        GuiRenderDebugProfiler.endSection("ripperdoc", "bg_draw_frame", section);

        int viewportX = this.f_97735_ + VIEWPORT_X;
        int viewportY = this.f_97736_ + VIEWPORT_Y;

        section = GuiRenderDebugProfiler.startSection();
        CyberTheme.drawInset(graphics, viewportX, viewportY, VIEWPORT_W, VIEWPORT_H);
        // Fills the inset's interior with a solid dark colour, giving the model a plain backdrop.
        graphics.m_280509_(viewportX, viewportY, viewportX + VIEWPORT_W, viewportY + VIEWPORT_H, 0xFF121A22);
        GuiRenderDebugProfiler.endSection("ripperdoc", "bg_draw_viewport_back", section);

        section = GuiRenderDebugProfiler.startSection();
        drawCyberwareSlots(graphics);
        GuiRenderDebugProfiler.endSection("ripperdoc", "bg_draw_cyberware_slots", section);

        section = GuiRenderDebugProfiler.startSection();
        CyberTheme.drawSlotGrid(graphics, this.f_97735_ + PLAYER_INV_X, this.f_97736_ + PLAYER_INV_Y, 9, 3);
        CyberTheme.drawSlotGrid(graphics, this.f_97735_ + PLAYER_INV_X, this.f_97736_ + PLAYER_HOTBAR_Y, 9, 1);
        GuiRenderDebugProfiler.endSection("ripperdoc", "bg_draw_inventory_grid", section);

        section = GuiRenderDebugProfiler.startSection();
        graphics.m_280262_();
        // The scissor bounds are multiplied by screenScale to match the pose scale pushed in
        // m_88315_, which clips the model to the viewport even when it is zoomed or panned.
        enableScaledScissor(graphics, viewportX, viewportY, viewportX + VIEWPORT_W, viewportY + VIEWPORT_H);
        // The model anchor is the panel offset plus the default point (142, 132) plus the current
        // pan, rounded to whole pixels.
        renderPlayerModel(
                graphics,
                Math.round(this.f_97735_ + MODEL_CENTER_X + modelPanX),
                Math.round(this.f_97736_ + MODEL_BASE_Y + modelPanY)
        );
        graphics.m_280262_();
        GuiRenderDebugProfiler.endSection("ripperdoc", "bg_render_player_model", section);

        section = GuiRenderDebugProfiler.startSection();
        // Depth writes must be enabled for the clear to reach the depth buffer. With depth testing
        // off, the brackets and zoom label draw on top of the model.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.clear(GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        graphics.m_280618_();
        CyberTheme.drawCornerBrackets(graphics, viewportX + 2, viewportY + 2, VIEWPORT_W - 4, VIEWPORT_H - 4, 6, 0xFF15616F);
        // The zoom label shows only above 1.01x. For example, a zoom of 1.5 reads "150%".
        if (this.modelZoom > MODEL_MIN_ZOOM + 0.01F) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_(Math.round(this.modelZoom * 100.0F) + "%"),
                    viewportX + 5, viewportY + 4, 0xFF7FE9FF, false);
        }
        GuiRenderDebugProfiler.endSection("ripperdoc", "bg_draw_model_overlay", section);

        section = GuiRenderDebugProfiler.startSection();
        drawCapacity(graphics);
        GuiRenderDebugProfiler.endSection("ripperdoc", "bg_draw_capacity", section);
    }

    private void drawCyberwareSlots(GuiGraphics graphics) {
        // Reads the first 20 menu slots as the cyberware slots, so the menu must hold at least 20
        // slots.
        for (int i = 0; i < 20; i++) {
            Slot slot = this.f_97732_.f_38839_.get(i);
            int slotX = this.f_97735_ + slot.f_40220_;
            int slotY = this.f_97736_ + slot.f_40221_;
            // The first cyberware slot gets the accent background.
            if (i == 0) {
                CyberTheme.drawAccentSlot(graphics, slotX, slotY);
            } else {
                CyberTheme.drawSlotBack(graphics, slotX, slotY);
            }
            // When m_6657_ returns true, a one-pixel outline is drawn around the 16x16 slot,
            // starting one pixel outside each edge.
            if (slot.m_6657_()) {
                graphics.m_280656_(slotX - 1, slotX + 16, slotY - 1, 0xFF15616F);
                graphics.m_280656_(slotX - 1, slotX + 16, slotY + 16, 0xFF15616F);
                graphics.m_280315_(slotX - 1, slotY - 1, slotY + 16, 0xFF15616F);
                graphics.m_280315_(slotX + 16, slotY - 1, slotY + 16, 0xFF15616F);
            }
        }
    }

    /**
     * Temporarily overwrites the local player's body, view and head angles so the model always
     * faces one fixed way, whatever the player is looking at. The finally block restores all five
     * saved values even if rendering throws, so the live entity is left unchanged.
     */
    private void renderPlayerModel(GuiGraphics graphics, int playerX, int playerY) {
        var mc = this.f_96541_;
        // Returns without drawing when there is no client or no local player.
        if (mc == null || mc.f_91074_ == null) {
            return;
        }

        float previousBodyYaw = mc.f_91074_.f_20883_;
        float previousYaw = mc.f_91074_.m_146908_();
        float previousPitch = mc.f_91074_.m_146909_();
        float previousHeadYaw = mc.f_91074_.f_20885_;
        float previousHeadYawOld = mc.f_91074_.f_20886_;

        try {
            float fixedYaw = 180.0F;
            mc.f_91074_.f_20883_ = fixedYaw;
            mc.f_91074_.m_146922_(fixedYaw);
            mc.f_91074_.m_146926_(0.0F);
            mc.f_91074_.f_20885_ = fixedYaw;
            mc.f_91074_.f_20886_ = fixedYaw;

            // Combines a 180-degree base rotation with modelYaw about the second axis, so dragging
            // turns the model around its vertical line.
            Quaternionf modelRotation = Axis.f_252403_.m_252977_(180.0F);
            modelRotation.mul(Axis.f_252436_.m_252977_(this.modelYaw));
            // For example, a zoom of 2 renders the model at size 84.
            int scale = Math.round(MODEL_BASE_SCALE * this.modelZoom);
            InventoryScreen.m_280432_(
                    graphics,
                    playerX,
                    playerY,
                    scale,
                    modelRotation,
                    null,
                    mc.f_91074_
            );
        } finally {
            mc.f_91074_.f_20883_ = previousBodyYaw;
            mc.f_91074_.m_146922_(previousYaw);
            mc.f_91074_.m_146926_(previousPitch);
            mc.f_91074_.f_20885_ = previousHeadYaw;
            mc.f_91074_.f_20886_ = previousHeadYawOld;
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        String titleText = this.f_96539_.getString().toUpperCase(Locale.ROOT);
        int titleWidth = this.f_96547_.m_92895_(titleText);
        // Centres the uppercased title across the 286-pixel panel, with a one-pixel accent
        // underline nine pixels below the text's top.
        int titleX = (this.f_97726_ - titleWidth) / 2;
        int titleY = 11;
        graphics.m_280614_(this.f_96547_, Component.m_237113_(titleText), titleX, titleY, 0xFFE7F6FF, false);
        graphics.m_280509_(titleX, titleY + 9, titleX + titleWidth, titleY + 10, 0xFFFF2A6D);

        // Each label is placed by the centre of its slot cluster and its column. drawCategoryLabel
        // then clamps it clear of the viewport.
        drawCategoryLabel(graphics, "Cortex", 52, 9, false);
        drawTopRowRightLabels(graphics);
        drawCategoryLabel(graphics, "Arms", 60, 42, false);
        drawCategoryLabel(graphics, "Face", 214, 42, true);
        drawCategoryLabel(graphics, "Skeleton", 52, 75, false);
        drawCategoryLabel(graphics, "Hands", 214, 75, true);
        drawCategoryLabel(graphics, "Nervous", 52, 108, false);
        drawCategoryLabel(graphics, "Circulatory", 214, 108, true);
        drawCategoryLabel(graphics, "Integumentary", 60, 141, false);
        drawCategoryLabel(graphics, "Legs", 214, 141, true);
    }

    private void drawTopRowRightLabels(GuiGraphics graphics) {
        String osLabel = "OS";
        String supresorsLabel = "Supresors";
        this.f_96547_.m_92895_(osLabel);
        int supresorsWidth = this.f_96547_.m_92895_(supresorsLabel);
        // Evaluates to 206, since the slot column lies right of the viewport's edge plus one
        // (186).
        int osX = Math.max(OS_SLOT_X, VIEWPORT_RIGHT_EDGE + 1);
        // Right-aligns the label so it ends eight pixels inside the panel's right edge.
        int supresorsX = this.f_97726_ - FRAME_PADDING - supresorsWidth;

        graphics.m_280614_(this.f_96547_, Component.m_237113_(osLabel), osX, TOP_ROW_LABEL_Y, 0xFF6E8898, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(supresorsLabel), supresorsX, TOP_ROW_LABEL_Y, 0xFF6E8898, false);
    }

    private void drawCategoryLabel(GuiGraphics graphics, String label, int clusterCenterX, int y, boolean rightColumn) {
        int width = this.f_96547_.m_92895_(label);
        // Starts centred on the cluster, then clamps. Right-column labels must start at 186 or
        // later and end by the right padding; the min is applied last, so the padding wins if the
        // two conflict. Left-column labels must end before the viewport (x + width ≤ 98) but start
        // at 20 or later; the max is applied last, so the 20 floor wins. A 70-wide label centred
        // on 60 stays at x = 25.
        int x = clusterCenterX - (width / 2);

        if (rightColumn) {
            x = Math.max(x, VIEWPORT_RIGHT_EDGE + 1);
            x = Math.min(x, this.f_97726_ - FRAME_PADDING - width);
        } else {
            x = Math.min(x, VIEWPORT_LEFT_EDGE - width - 1);
            x = Math.max(x, LEFT_LABEL_MIN_X);
            x = Math.max(x, FRAME_PADDING);
        }

        graphics.m_280614_(this.f_96547_, Component.m_237113_(label), x, y, 0xFF6E8898, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The background is drawn unscaled. Everything the superclass renders, slots included,
        // plus the tooltip is drawn under the pushed scale using logical mouse coordinates.
        long frame = GuiRenderDebugProfiler.beginFrame("ripperdoc");
        try {
            // For example, at a scale of 0.5 a mouse x of 300 becomes logical 600.
            int scaledMouseX = toLogicalMouse(mouseX);
            int scaledMouseY = toLogicalMouse(mouseY);
            long section = GuiRenderDebugProfiler.startSection();
            this.m_280273_(graphics);
            GuiRenderDebugProfiler.endSection("ripperdoc", "render_background", section);
            section = GuiRenderDebugProfiler.startSection();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(this.screenScale, this.screenScale, 1.0F);
            try {
                super.m_88315_(graphics, scaledMouseX, scaledMouseY, partialTicks);
                GuiRenderDebugProfiler.endSection("ripperdoc", "render_super_with_slots", section);
                section = GuiRenderDebugProfiler.startSection();
                this.m_280072_(graphics, scaledMouseX, scaledMouseY);
                GuiRenderDebugProfiler.endSection("ripperdoc", "render_tooltip", section);
            } finally {
                // Pops in finally so the pose stack stays balanced even when rendering throws. The
                // outer finally likewise always closes the profiler frame.
                graphics.m_280168_().m_85849_();
            }
        } finally {
            GuiRenderDebugProfiler.endFrame("ripperdoc", frame);
        }
    }

    /**
     * The bar fills from the bottom up. With used 30 and max 60, the ratio is 0.5, filled = (138 −
     * 2) * 0.5 = 68, and the fill runs from barY + 69 down to barY + 137.
     */
    private void drawCapacity(GuiGraphics graphics) {
        int used = this.f_97732_.getUsedCapacity();
        int max = this.f_97732_.getMaxCapacity();
        boolean overCapacity = used > max;

        int barX = this.f_97735_ + CAP_BAR_X;
        int barY = this.f_97736_ + CAP_BAR_Y;

        CyberTheme.drawInset(graphics, barX, barY, CAP_BAR_W, CAP_BAR_H);

        // Over capacity, the whole well turns red and the clamped ratio of 1 fills the bar
        // completely in the overload colour.
        if (overCapacity) {
            graphics.m_280509_(barX, barY, barX + CAP_BAR_W, barY + CAP_BAR_H, CAP_OVER_WELL);
        }

        if (used > 0) {
            // Math.max(1, max) avoids dividing by zero when max is 0. In that case any positive
            // usage is already over capacity.
            float ratio = Mth.m_14036_((float) used / Math.max(1, max), 0.0F, 1.0F);
            int filled = (int) ((CAP_BAR_H - 2) * ratio);
            int fillTop = barY + (CAP_BAR_H - 1 - filled);
            graphics.m_280509_(barX + 1, fillTop, barX + CAP_BAR_W - 1, barY + CAP_BAR_H - 1,
                    overCapacity ? CAP_OVER_FILL : CAP_OK_FILL);
        }

        String capText = used + "/" + max;
        int capTextColor = overCapacity ? 0xFFFF7070 : 0xFF7FE9FF;
        int capTextRelativeX = CAP_BAR_X - 3; // Text starts a few pixels left of the bar.
        int capTextX = this.f_97735_ + capTextRelativeX;
        // Places the text 3 pixels below the bar's bottom, at relative y 24 + 138 + 3 = 165.
        int capTextY = this.f_97736_ + CAP_BAR_Y + CAP_BAR_H + CAP_TEXT_GAP;

        // Translates first, then scales, so the 0.75 text shrinks toward its own top-left corner
        // rather than toward the panel origin.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(capTextX, capTextY, 0.0F);
        graphics.m_280168_().m_85841_(CAP_TEXT_SCALE, CAP_TEXT_SCALE, 1.0F);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(capText), 0, 0, capTextColor, false);
        graphics.m_280168_().m_85849_();

        if (overCapacity) {
            String warningTop = "WARNING";
            String warningBottom = "OVERLOAD!";
            int centerX = this.f_97735_ + MODEL_CENTER_X;
            // The warning sits at relative y 153, just below the viewport's bottom at 148. Each
            // line is drawn a second time in a darker colour, offset one pixel, as a shadow.
            int warningTopY = this.f_97736_ + 153;
            int warningTopX = centerX - (this.f_96547_.m_92895_(warningTop) / 2);
            int warningBottomX = centerX - (this.f_96547_.m_92895_(warningBottom) / 2);

            graphics.m_280614_(this.f_96547_, Component.m_237113_(warningTop), warningTopX + 1, warningTopY + 1, 0xFF701010, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_(warningTop), warningTopX, warningTopY, 0xFFFF6A6A, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_(warningBottom), warningBottomX + 1, warningTopY + 11, 0xFF701010, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_(warningBottom), warningBottomX, warningTopY + 10, 0xFFFF4A4A, false);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double scaledMouseX = toLogicalMouse(mouseX);
        double scaledMouseY = toLogicalMouse(mouseY);
        // A left click inside the viewport starts a model drag and consumes the event, so it never
        // reaches the slots.
        if (button == 0 && isInsideModelArea(scaledMouseX, scaledMouseY)) {
            this.draggingModel = true;
            return true;
        }
        return super.m_6375_(scaledMouseX, scaledMouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double scaledMouseX = toLogicalMouse(mouseX);
        double scaledMouseY = toLogicalMouse(mouseY);
        double scaledDragX = toLogicalDelta(dragX);
        double scaledDragY = toLogicalDelta(dragY);
        if (this.draggingModel && button == 0) {
            // Each logical pixel of horizontal drag turns the model 2 degrees. Java's % keeps the
            // sign, so a yaw of 10 dragged by −10 gives −10, which the next step turns into 350.
            this.modelYaw = (this.modelYaw + (float) scaledDragX * 2.0F) % 360.0F;
            if (this.modelYaw < 0.0F) {
                this.modelYaw += 360.0F;
            }
            return true;
        }
        return super.m_7979_(scaledMouseX, scaledMouseY, button, scaledDragX, scaledDragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        double scaledMouseX = toLogicalMouse(mouseX);
        double scaledMouseY = toLogicalMouse(mouseY);
        // Any left release ends the drag, wherever it happens, and the event is still passed on.
        if (button == 0) {
            this.draggingModel = false;
        }
        return super.m_6348_(scaledMouseX, scaledMouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double scaledMouseX = toLogicalMouse(mouseX);
        double scaledMouseY = toLogicalMouse(mouseY);
        if (!isInsideModelArea(scaledMouseX, scaledMouseY)) {
            return super.m_6050_(scaledMouseX, scaledMouseY, delta);
        }

        float oldZoom = this.modelZoom;
        // Each scroll step multiplies the zoom by 1 + 0.15 * delta, clamped to 1 through 4.
        float newZoom = Mth.m_14036_(oldZoom * (1.0F + (float) delta * 0.15F), MODEL_MIN_ZOOM, MODEL_MAX_ZOOM);
        // At a zoom limit the scroll is still consumed, but nothing changes.
        if (Math.abs(newZoom - oldZoom) < 0.0001F) {
            return true;
        }

        float ratio = newZoom / oldZoom;
        float anchorX = this.f_97735_ + MODEL_CENTER_X + this.modelPanX;
        float anchorY = this.f_97736_ + MODEL_BASE_Y + this.modelPanY;
        // Scales the anchor's distance from the cursor by the zoom ratio, so the point under the
        // cursor stays roughly fixed. With the panel at 0, the anchor at 142, the cursor at 162
        // and zoom going from 1 to 1.15, the new anchor is 162 − 20 * 1.15 = 139, giving a pan of
        // −3, within the maxPan of 12.
        float newAnchorX = (float) scaledMouseX - ((float) scaledMouseX - anchorX) * ratio;
        float newAnchorY = (float) scaledMouseY - ((float) scaledMouseY - anchorY) * ratio;

        this.modelZoom = newZoom;
        float maxPan = (newZoom - 1.0F) * 80.0F;
        this.modelPanX = Mth.m_14036_(newAnchorX - (this.f_97735_ + MODEL_CENTER_X), -maxPan, maxPan);
        this.modelPanY = Mth.m_14036_(newAnchorY - (this.f_97736_ + MODEL_BASE_Y), -maxPan, maxPan);
        // At 1x the pan is forced back to zero, which re-centres the model.
        if (this.modelZoom <= MODEL_MIN_ZOOM + 0.001F) {
            this.modelPanX = 0.0F;
            this.modelPanY = 0.0F;
        }
        return true;
    }

    private boolean isInsideModelArea(double mouseX, double mouseY) {
        // The bounds are inclusive and in logical units, so callers must convert mouse coordinates
        // first.
        return mouseX >= this.f_97735_ + VIEWPORT_X
                && mouseX <= this.f_97735_ + VIEWPORT_X + VIEWPORT_W
                && mouseY >= this.f_97736_ + VIEWPORT_Y
                && mouseY <= this.f_97736_ + VIEWPORT_Y + VIEWPORT_H;
    }

    private void applyResponsiveLayout() {
        this.screenScale = computeScreenScale();

        // The logical canvas is the window divided by the scale, but never smaller than the panel,
        // so the offsets below cannot go negative from a tiny window.
        int logicalWidth = Math.max(this.f_97726_, Mth.m_14143_(this.f_96543_ / this.screenScale));
        int logicalHeight = Math.max(this.f_97727_, Mth.m_14143_(this.f_96544_ / this.screenScale));

        this.f_97735_ = Math.max(0, (logicalWidth - this.f_97726_) / 2);
        // Shifts the panel 20 units above centre, clamped at the top. With a 400x250 window the
        // scale is 242 / 272 ≈ 0.89, the left offset is (450 − 286) / 2 = 82, and the top offset
        // is max(0, 4 − 20) = 0.
        this.f_97736_ = Math.max(0, (logicalHeight - this.f_97727_) / 2 - 20);
    }

    private float computeScreenScale() {
        int availableWidth = Math.max(1, this.f_96543_ - SCREEN_MARGIN);
        int availableHeight = Math.max(1, this.f_96544_ - SCREEN_MARGIN);
        float widthScale = (float) availableWidth / (float) this.f_97726_;
        float heightScale = (float) availableHeight / (float) this.f_97727_;
        // The scale never exceeds 1, so the panel only ever shrinks to fit within an 8-unit
        // margin, and it never drops below 0.1.
        return Mth.m_14036_(Math.min(1.0F, Math.min(widthScale, heightScale)), 0.1F, 1.0F);
    }

    private int toLogicalMouse(double value) {
        // Floors the result, so hit tests act on whole logical pixels.
        return Mth.m_14107_(value / this.screenScale);
    }

    private double toLogicalDelta(double value) {
        // Drag deltas are not floored, so small motions still add up to rotation.
        return value / this.screenScale;
    }

    private void enableScaledScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.m_280588_(
                scaledScissorMin(left),
                scaledScissorMin(top),
                scaledScissorMax(right),
                scaledScissorMax(bottom)
        );
    }

    private int scaledScissorMin(int value) {
        // The minimum edges are floored and the maximum edges ceiled, so rounding never clips the
        // scaled viewport's border pixels.
        return Mth.m_14143_(value * this.screenScale);
    }

    private int scaledScissorMax(int value) {
        return Mth.m_14167_(value * this.screenScale);
    }
}
