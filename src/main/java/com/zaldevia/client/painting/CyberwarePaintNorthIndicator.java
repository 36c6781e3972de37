/*
 * Draws a small compass in the preview panel's corner, with a needle that points to where
 * model-space north (negative Z) appears on screen under the current orientation. render places
 * the frame relative to the panel. It gets the needle angle by projecting two model points through
 * the preview's screen matrix builder, then draws the needle as runs of filled squares.
 */
package com.zaldevia.client.painting;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CyberwarePaintNorthIndicator {
    /**
     * Offsets and size in GUI pixels, measured from the panel's top-left corner.
     */
    private static final int FRAME_X = 8;
    private static final int FRAME_Y = 8;
    private static final int FRAME_SIZE = 36;
    private static final int NEEDLE_LENGTH = 13;

    private CyberwarePaintNorthIndicator() {
    }

    public static void render(GuiGraphics graphics, int leftPos, int topPos, Quaternionf orientation) {
        int panelX = CyberwarePaintPreviewTransform.panelScreenX(leftPos);
        int panelY = CyberwarePaintPreviewTransform.panelScreenY(topPos);
        int frameX = panelX + FRAME_X;
        int frameY = panelY + FRAME_Y;
        drawFrame(graphics, frameX, frameY);

        // Integer halving, so with FRAME_SIZE 36 the needle pivot sits 18 pixels into the frame.
        int centerX = frameX + FRAME_SIZE / 2;
        int centerY = frameY + FRAME_SIZE / 2;
        float angle = northAngleRadians(leftPos, topPos, orientation);
        drawNeedle(graphics, centerX, centerY, angle, NEEDLE_LENGTH);
    }

    private static float northAngleRadians(int leftPos, int topPos, Quaternionf orientation) {
        // The fixed arguments (1, 0, 0 and a zero vector) leave orientation and panel position as
        // the only inputs that change the projection.
        Matrix4f screenMatrix = CyberwarePaintPreviewTransform.buildScreenMatrix(
                leftPos,
                topPos,
                orientation,
                1.0F,
                0.0F,
                0.0F,
                new Vector3f()
        );

        // The screen difference between the projected origin and a point one unit along -Z gives
        // north's on-screen direction.
        Vector3f center = CyberwarePaintPreviewTransform.projectModelPoint(screenMatrix, new Vector3f(0.0F, 0.0F, 0.0F));
        Vector3f north = CyberwarePaintPreviewTransform.projectModelPoint(screenMatrix, new Vector3f(0.0F, 0.0F, -1.0F));
        float dx = north.x - center.x;
        float dy = north.y - center.y;
        // When north points almost straight into or out of the screen the direction collapses, and
        // the needle falls back to pointing up.
        if (dx * dx + dy * dy < 1.0E-6F) {
            return 0.0F;
        }
        // Screen y grows downward, so atan2(dx, -dy) measures clockwise from up; for example dx 1
        // and dy 0 gives π/2, which points right.
        return (float) Math.atan2(dx, -dy);
    }

    private static void drawFrame(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x - 1, y - 1, x + FRAME_SIZE + 1, y + FRAME_SIZE + 1, 0xFF5A7A94);
        graphics.m_280509_(x, y, x + FRAME_SIZE, y + FRAME_SIZE, 0xE0101820);
        graphics.m_280509_(x + 2, y + 2, x + FRAME_SIZE - 2, y + FRAME_SIZE - 2, 0xB0081018);
    }

    private static void drawNeedle(GuiGraphics graphics, int centerX, int centerY, float angle, int length) {
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);

        // An angle of 0 points up. The tail runs opposite at 40% of the length, so 13 pixels
        // forward gives a tail of 5.2.
        float tipX = centerX + sin * length;
        float tipY = centerY - cos * length;
        float tailX = centerX - sin * (length * 0.4F);
        float tailY = centerY + cos * (length * 0.4F);

        drawThickSegment(graphics, centerX, centerY, tipX, tipY, 3, 0xFFFF4444);
        drawThickSegment(graphics, centerX, centerY, tailX, tailY, 2, 0xFF708090);

        // Hub square from -2 to +3, about five pixels wide, drawn last so it covers where the two
        // segments meet.
        graphics.m_280509_(centerX - 2, centerY - 2, centerX + 3, centerY + 3, 0xFFE8EEF4);
    }

    private static void drawThickSegment(
            GuiGraphics graphics,
            float x0,
            float y0,
            float x1,
            float y1,
            int thickness,
            int color
    ) {
        // About one step per pixel of length, with at least 2; a 13-pixel segment gives 13 steps
        // and 14 squares.
        int steps = Math.max(2, (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0)));
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            // The cast truncates toward zero, so squares snap to whole pixels and can overlap
            // along the segment.
            int x = (int) (x0 + (x1 - x0) * t);
            int y = (int) (y0 + (y1 - y0) * t);
            graphics.m_280509_(x, y, x + thickness, y + thickness, color);
        }
    }
}
