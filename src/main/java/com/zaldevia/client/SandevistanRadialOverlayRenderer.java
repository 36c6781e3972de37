/*
 * Draws a screen-centered disk that grows outward with a reveal fraction, filled with the shared
 * tint color, plus a soft three-color ring at its edge. render clamps the reveal and scales the
 * radius from the screen's half-diagonal. It then runs both drawing steps inside the fullscreen
 * projection callback from SandevistanScreenTintEvents. Each step fills a single triangle batch of
 * RADIAL_SEGMENTS slices and submits it once, so the disk and the ring are drawn in two calls.
 * Colors come from SandevistanScreenTintEvents, which also appends each vertex.
 */
package com.zaldevia.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

final class SandevistanRadialOverlayRenderer {
    /**
     * Each slice spans 2π/128 radians; more slices give a rounder edge at the cost of more
     * vertices.
     */
    private static final int RADIAL_SEGMENTS = 128;
    /**
     * The ring starts 3 pixels inside the disk edge, peaks at 7 pixels outside it and fades to 12
     * pixels outside it.
     */
    private static final float RADIAL_EDGE_INNER_WIDTH_PX = 3.0F;
    private static final float RADIAL_EDGE_MID_WIDTH_PX = 7.0F;
    private static final float RADIAL_EDGE_OUTER_WIDTH_PX = 12.0F;
    /**
     * These scale the caller's alpha for each ring, so the edge fades outward: 0.52, then 0.34,
     * then 0.16.
     */
    private static final float RADIAL_EDGE_INNER_ALPHA_SCALE = 0.52F;
    private static final float RADIAL_EDGE_MID_ALPHA_SCALE = 0.34F;
    private static final float RADIAL_EDGE_OUTER_ALPHA_SCALE = 0.16F;
    private static final int RADIAL_EDGE_INNER_RGB = 0x42E56E;
    private static final int RADIAL_EDGE_MID_RGB = 0x2BE6E1;
    private static final int RADIAL_EDGE_OUTER_RGB = 0x806CFF;

    private SandevistanRadialOverlayRenderer() {
    }

    static void render(Minecraft mc, float reveal, float alphaFraction) {
        float clampedReveal = Mth.clamp(reveal, 0.0F, 1.0F);
        // A near-zero reveal or alpha would draw nothing visible, so the projection setup is
        // skipped entirely.
        if (clampedReveal <= 0.001F || alphaFraction <= 0.001F) {
            return;
        }

        SandevistanScreenTintEvents.withFullscreenOverlayProjection(mc, (width, height) -> {
            float centerX = width * 0.5F;
            float centerY = height * 0.5F;
            // Full reveal reaches the screen corners
            float maxRadius = (float) Math.sqrt((centerX * centerX) + (centerY * centerY));
            // On a 1920x1080 screen the center is (960, 540) and maxRadius is about 1101.4, so a
            // reveal of 0.5 gives a radius of about 550.7.
            float radius = maxRadius * clampedReveal;

            int fillColor = SandevistanScreenTintEvents.tintColorFromAlpha(alphaFraction);
            drawRadialDisk(centerX, centerY, radius, fillColor);
            drawChromaticEdge(centerX, centerY, radius, alphaFraction);
        });
    }

    private static void drawRadialDisk(float centerX, float centerY, float radius, int color) {
        BufferBuilder builder = Tesselator.getInstance().getBuilder();
        // A fan is built from plain triangles: each slice joins the center with the points at its
        // two angles, all in one color.
        builder.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        for (int step = 0; step < RADIAL_SEGMENTS; step++) {
            double angle0 = (Math.PI * 2.0D * step) / RADIAL_SEGMENTS;
            double angle1 = (Math.PI * 2.0D * (step + 1)) / RADIAL_SEGMENTS;

            float x0 = centerX + (float) Math.cos(angle0) * radius;
            float y0 = centerY + (float) Math.sin(angle0) * radius;
            float x1 = centerX + (float) Math.cos(angle1) * radius;
            float y1 = centerY + (float) Math.sin(angle1) * radius;
            appendColorTriangle(builder, centerX, centerY, x0, y0, x1, y1, color, color, color);
        }

        // The whole disk is drawn with a single submission.
        BufferUploader.drawWithShader(builder.end());
    }

    private static void drawChromaticEdge(float centerX, float centerY, float radius, float alphaFraction) {
        // Below half a pixel the ring would be degenerate, so it is skipped.
        if (radius <= 0.5F || alphaFraction <= 0.001F) {
            return;
        }

        int innerColor = SandevistanScreenTintEvents.colorFromRgbAndAlpha(
                RADIAL_EDGE_INNER_RGB,
                alphaFraction * RADIAL_EDGE_INNER_ALPHA_SCALE
        );
        int midColor = SandevistanScreenTintEvents.colorFromRgbAndAlpha(
                RADIAL_EDGE_MID_RGB,
                alphaFraction * RADIAL_EDGE_MID_ALPHA_SCALE
        );
        int outerColor = SandevistanScreenTintEvents.colorFromRgbAndAlpha(
                RADIAL_EDGE_OUTER_RGB,
                alphaFraction * RADIAL_EDGE_OUTER_ALPHA_SCALE
        );

        // Clamped so a small disk does not produce a negative inner radius and flip the inner
        // vertices across the center.
        float innerRadius = Math.max(0.0F, radius - RADIAL_EDGE_INNER_WIDTH_PX);
        float midRadius = radius + RADIAL_EDGE_MID_WIDTH_PX;
        float outerRadius = radius + RADIAL_EDGE_OUTER_WIDTH_PX;
        BufferBuilder builder = Tesselator.getInstance().getBuilder();
        builder.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        for (int step = 0; step < RADIAL_SEGMENTS; step++) {
            double angle0 = (Math.PI * 2.0D * step) / RADIAL_SEGMENTS;
            double angle1 = (Math.PI * 2.0D * (step + 1)) / RADIAL_SEGMENTS;
            float cos0 = (float) Math.cos(angle0);
            float sin0 = (float) Math.sin(angle0);
            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);

            float innerX0 = centerX + cos0 * innerRadius;
            float innerY0 = centerY + sin0 * innerRadius;
            float outerX0 = centerX + cos0 * outerRadius;
            float outerY0 = centerY + sin0 * outerRadius;
            float innerX1 = centerX + cos1 * innerRadius;
            float innerY1 = centerY + sin1 * innerRadius;
            float midX0 = centerX + cos0 * midRadius;
            float midY0 = centerY + sin0 * midRadius;
            float outerX1 = centerX + cos1 * outerRadius;
            float outerY1 = centerY + sin1 * outerRadius;
            float midX1 = centerX + cos1 * midRadius;
            float midY1 = centerY + sin1 * midRadius;

            // Inner-to-mid band
            appendColorTriangle(
                    builder,
                    innerX0, innerY0,
                    midX0, midY0,
                    midX1, midY1,
                    innerColor,
                    midColor,
                    midColor
            );
            // The second triangle completes the inner-to-mid quad between the two angles; color
            // interpolates from the inner to the mid alpha.
            appendColorTriangle(
                    builder,
                    innerX0, innerY0,
                    midX1, midY1,
                    innerX1, innerY1,
                    innerColor,
                    midColor,
                    innerColor
            );
            // Mid-to-outer band
            appendColorTriangle(
                    builder,
                    midX0, midY0,
                    outerX0, outerY0,
                    outerX1, outerY1,
                    midColor,
                    outerColor,
                    outerColor
            );
            // The second triangle completes the mid-to-outer quad, interpolating from the mid to
            // the outer alpha.
            appendColorTriangle(
                    builder,
                    midX0, midY0,
                    outerX1, outerY1,
                    midX1, midY1,
                    midColor,
                    outerColor,
                    midColor
            );
        }

        BufferUploader.drawWithShader(builder.end());
    }

    /**
     * Appends exactly three vertices in order; since the batch uses TRIANGLES mode, callers must
     * always add whole triangles to keep the vertex grouping aligned.
     */
    private static void appendColorTriangle(
            BufferBuilder builder,
            float x0,
            float y0,
            float x1,
            float y1,
            float x2,
            float y2,
            int color0,
            int color1,
            int color2
    ) {
        SandevistanScreenTintEvents.appendColorVertex(builder, x0, y0, color0);
        SandevistanScreenTintEvents.appendColorVertex(builder, x1, y1, color1);
        SandevistanScreenTintEvents.appendColorVertex(builder, x2, y2, color2);
    }
}
