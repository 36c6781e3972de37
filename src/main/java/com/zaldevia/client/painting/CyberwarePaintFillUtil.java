package com.zaldevia.client.painting;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayDeque;

/**
 * Canvas operations on native ABGR pixels: flood fills over the 4-connected region around a seed
 * and a round brush stamp. Coordinates outside the image change nothing.
 */
public final class CyberwarePaintFillUtil {

    private CyberwarePaintFillUtil() {
    }

    public static void floodFill(NativeImage image, int x, int y, int abgr, int tolerance) {
        boolean[] region = region(image, x, y, tolerance);
        if (region == null) {
            return;
        }
        // Region indices are y * width + x, so % and / by the width recover the pixel.
        int width = image.m_84982_();
        for (int index = 0; index < region.length; index++) {
            if (region[index]) {
                image.m_84988_(index % width, index / width, abgr);
            }
        }
    }

    /**
     * The region is found in the painted image, and each of its pixels gets the base image's
     * pixel back; pixels outside the base image are left as they are.
     */
    public static void floodFillFromReference(NativeImage image, NativeImage base, int x, int y, int tolerance) {
        // The seed and tolerance are measured on the painted image, not on base. A null base
        // changes nothing.
        boolean[] region = base == null ? null : region(image, x, y, tolerance);
        if (region == null) {
            return;
        }
        int width = image.m_84982_();
        for (int index = 0; index < region.length; index++) {
            int px = index % width;
            int py = index / width;
            // Base may be smaller than the painted image; region pixels beyond its bounds keep
            // their paint.
            if (region[index] && px < base.m_84982_() && py < base.m_85084_()) {
                image.m_84988_(px, py, base.m_84985_(px, py));
            }
        }
    }

    /**
     * Colours every pixel with dx*dx+dy*dy <= radius*radius around the centre, like the screen's
     * other stamps; radius 0 is the single centre pixel.
     */
    public static void stampBrush(NativeImage image, int cx, int cy, int abgr, int radius) {
        // A negative radius is treated as 0.
        int r = Math.max(0, radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                int x = cx + dx;
                int y = cy + dy;
                // Radius 1 colours the centre and its four neighbours. The corners give 1 + 1 = 2
                // > 1 and stay untouched.
                if (dx * dx + dy * dy <= r * r && inside(image, x, y)) {
                    image.m_84988_(x, y, abgr);
                }
            }
        }
    }

    /**
     * Marks the pixels 4-connected to the seed whose every channel (A, B, G, R) is within the
     * tolerance of the seed colour. Returns null for a seed outside the image.
     */
    private static boolean[] region(NativeImage image, int x, int y, int tolerance) {
        if (image == null || !inside(image, x, y)) {
            return null;
        }
        int width = image.m_84982_();
        int height = image.m_85084_();
        int seed = image.m_84985_(x, y);
        // One flag per pixel; it also serves as the visited set.
        boolean[] region = new boolean[width * height];
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        // Pixels are marked when queued, not when polled, so no pixel enters the queue twice.
        region[y * width + x] = true;
        pending.add(y * width + x);
        while (!pending.isEmpty()) {
            int index = pending.poll();
            int px = index % width;
            int py = index / width;
            int[][] neighbours = {{px - 1, py}, {px + 1, py}, {px, py - 1}, {px, py + 1}};
            for (int[] next : neighbours) {
                if (!inside(image, next[0], next[1])) {
                    continue;
                }
                int nextIndex = next[1] * width + next[0];
                // Each neighbour is compared with the seed colour, not with the pixel it was
                // reached from. A slow gradient therefore cannot creep past the tolerance.
                if (!region[nextIndex] && similar(image.m_84985_(next[0], next[1]), seed, tolerance)) {
                    region[nextIndex] = true;
                    pending.add(nextIndex);
                }
            }
        }
        return region;
    }

    private static boolean similar(int a, int b, int tolerance) {
        // Shifts 0, 8, 16 and 24 cover all four bytes, alpha included.
        for (int shift = 0; shift < 32; shift += 8) {
            // Tolerance 0 accepts only exact matches, and 255 or more accepts every colour. A
            // negative tolerance accepts nothing, so only the seed pixel changes.
            if (Math.abs(((a >>> shift) & 0xFF) - ((b >>> shift) & 0xFF)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    private static boolean inside(NativeImage image, int x, int y) {
        return x >= 0 && y >= 0 && x < image.m_84982_() && y < image.m_85084_();
    }
}
