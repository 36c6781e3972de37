/*
 * Builds a gorilla-arm texture by copying a player skin into it region by region. compose checks
 * that each pixel array matches its stated size, clones the base texture and runs applyMapping for
 * each mapping in list order, so a later mapping overwrites an earlier one where their regions
 * overlap. A pixel is changed only when its mask colour passes isOrganicMaskColor and its bit in
 * skinPaintMask is clear. Such a pixel is cleared to 0 when the skin is hidden; otherwise it is
 * filled by nearest-neighbour sampling of the mapped skin rectangle, with a fallback to the
 * closest opaque skin pixel.
 */
package com.zaldevia.client.gorilla;

import java.util.List;

/**
 * Applies a player skin onto a gorilla-arm template.
 */
public final class GorillaArmSkinComposer {
    private GorillaArmSkinComposer() {
    }

    /**
     * Shortcut with the skin visible and an empty paint mask; a zero-length mask makes isPainted
     * return false for every pixel, so every organic pixel is replaced.
     */
    public static int[] compose(int[] basePixels, int[] maskPixels, int textureWidth, int textureHeight,
                                int[] skinPixels, int skinWidth, int skinHeight,
                                List<GorillaArmSkinLayout.Mapping> mappings) {
        return compose(basePixels, maskPixels, textureWidth, textureHeight, skinPixels, skinWidth,
            skinHeight, mappings, true, new byte[0]);
    }

    /**
     * Validation throws IllegalArgumentException before any work, and skinPixels may be null only
     * when playerSkinVisible is false; the result is a clone, and basePixels itself is not
     * written.
     */
    public static int[] compose(int[] basePixels, int[] maskPixels, int textureWidth, int textureHeight,
                                int[] skinPixels, int skinWidth, int skinHeight,
                                List<GorillaArmSkinLayout.Mapping> mappings,
                                boolean playerSkinVisible, byte[] skinPaintMask) {
        if (basePixels.length != textureWidth * textureHeight || maskPixels.length != basePixels.length) {
            throw new IllegalArgumentException("Texture pixel arrays do not match their declared dimensions");
        }
        if (playerSkinVisible && (skinPixels == null || skinPixels.length != skinWidth * skinHeight)) {
            throw new IllegalArgumentException("Player skin pixels do not match their declared dimensions");
        }

        int[] output = basePixels.clone();
        for (GorillaArmSkinLayout.Mapping mapping : mappings) {
            applyMapping(output, maskPixels, textureWidth, textureHeight, skinPixels, skinWidth, skinHeight,
                mapping, playerSkinVisible, skinPaintMask);
        }
        return output;
    }

    private static void applyMapping(int[] output, int[] maskPixels, int textureWidth, int textureHeight,
                                     int[] skinPixels, int skinWidth, int skinHeight,
                                     GorillaArmSkinLayout.Mapping mapping, boolean playerSkinVisible,
                                     byte[] skinPaintMask) {
        // Mapping values are in 64-unit layout space and are scaled to real pixels; on a 128-wide
        // texture, destinationU 28 with width 4 gives columns 56 to 64.
        int destinationX0 = scale(mapping.destinationU(), textureWidth, GorillaArmSkinLayout.GORILLA_UV_SIZE);
        int destinationX1 = scale(mapping.destinationU() + mapping.destinationWidth(), textureWidth, GorillaArmSkinLayout.GORILLA_UV_SIZE);
        int destinationY0 = scale(mapping.destinationV(), textureHeight, GorillaArmSkinLayout.GORILLA_UV_SIZE);
        int destinationY1 = scale(mapping.destinationV() + mapping.destinationHeight(), textureHeight, GorillaArmSkinLayout.GORILLA_UV_SIZE);
        // Widths and heights are floored at 1 so the sampling division below never divides by
        // zero; the loops still use the unfloored bounds, so an empty destination writes nothing.
        int destinationWidth = Math.max(1, destinationX1 - destinationX0);
        int destinationHeight = Math.max(1, destinationY1 - destinationY0);

        int sourceX0 = scale(mapping.sourceU(), skinWidth, GorillaArmSkinLayout.PLAYER_SKIN_SIZE);
        int sourceX1 = scale(mapping.sourceU() + mapping.sourceWidth(), skinWidth, GorillaArmSkinLayout.PLAYER_SKIN_SIZE);
        int sourceY0 = scale(mapping.sourceV(), skinHeight, GorillaArmSkinLayout.PLAYER_SKIN_SIZE);
        int sourceY1 = scale(mapping.sourceV() + mapping.sourceHeight(), skinHeight, GorillaArmSkinLayout.PLAYER_SKIN_SIZE);
        int sourceWidth = Math.max(1, sourceX1 - sourceX0);
        int sourceHeight = Math.max(1, sourceY1 - sourceY0);

        for (int y = destinationY0; y < destinationY1; y++) {
            for (int x = destinationX0; x < destinationX1; x++) {
                // Row-major index shared by output, maskPixels and the paint-mask bit.
                int destinationIndex = y * textureWidth + x;
                if (!GorillaArmSkinLayout.isOrganicMaskColor(maskPixels[destinationIndex])
                        || isPainted(skinPaintMask, destinationIndex)) {
                    continue;
                }

                // With the skin hidden, organic pixels become 0, which isTransparent treats as
                // fully transparent.
                if (!playerSkinVisible) {
                    output[destinationIndex] = 0;
                    continue;
                }

                int localX = x - destinationX0;
                int localY = y - destinationY0;
                // Nearest-neighbour pick: with an 8-pixel destination and a 4-pixel source, localX
                // 5 gives 5 * 4 / 8 = 2, and the min keeps the offset inside the source.
                int sourceOffsetX = Math.min(sourceWidth - 1, localX * sourceWidth / destinationWidth);
                int sourceOffsetY = Math.min(sourceHeight - 1, localY * sourceHeight / destinationHeight);
                // Flips mirror the offset within the source, so offset 0 becomes sourceWidth - 1.
                if (mapping.flipX()) {
                    sourceOffsetX = sourceWidth - 1 - sourceOffsetX;
                }
                if (mapping.flipY()) {
                    sourceOffsetY = sourceHeight - 1 - sourceOffsetY;
                }
                // Clamped to the skin bounds in case the scaled source rectangle runs past the
                // image edge.
                int sourceX = clamp(sourceX0 + sourceOffsetX, 0, skinWidth - 1);
                int sourceY = clamp(sourceY0 + sourceOffsetY, 0, skinHeight - 1);
                output[destinationIndex] = resolveSkinPixel(skinPixels, skinWidth, skinHeight,
                    sourceX, sourceY, sourceX0, sourceY0, sourceX1, sourceY1, output[destinationIndex]);
            }
        }
    }

    /**
     * Returns the sampled pixel if it is opaque. Otherwise it scans the whole source rectangle for
     * the opaque pixel with the smallest Manhattan distance, keeping the first one found in
     * row-major order on ties. When no pixel is opaque it returns fallback, the pixel already in
     * output.
     */
    private static int resolveSkinPixel(int[] skinPixels, int skinWidth, int skinHeight,
                                        int sourceX, int sourceY, int sourceX0, int sourceY0,
                                        int sourceX1, int sourceY1, int fallback) {
        int pixel = skinPixels[sourceY * skinWidth + sourceX];
        if (!isTransparent(pixel)) {
            return pixel;
        }

        // Fall back to the nearest opaque pixel inside the source region
        int minX = clamp(Math.min(sourceX0, sourceX1 - 1), 0, skinWidth - 1);
        // Upper bounds are exclusive and at least min + 1, so the scan covers at least one column
        // and row inside the image even when the source rectangle is empty or past the edge.
        int maxX = clamp(Math.max(sourceX0 + 1, sourceX1), minX + 1, skinWidth);
        int minY = clamp(Math.min(sourceY0, sourceY1 - 1), 0, skinHeight - 1);
        int maxY = clamp(Math.max(sourceY0 + 1, sourceY1), minY + 1, skinHeight);

        int bestDistance = Integer.MAX_VALUE;
        int bestPixel = fallback;
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                int candidate = skinPixels[y * skinWidth + x];
                if (isTransparent(candidate)) {
                    continue;
                }
                int distance = Math.abs(sourceX - x) + Math.abs(sourceY - y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestPixel = candidate;
                }
            }
        }
        return bestPixel;
    }

    /**
     * Alpha is the top byte, and only alpha 0 counts as transparent, so partly transparent skin
     * pixels are copied as they are.
     */
    private static boolean isTransparent(int abgr) {
        return ((abgr >>> 24) & 0xFF) == 0;
    }

    /**
     * Rounds to the nearest pixel; 44 on a 64-wide skin stays 44, and on a 128-wide skin becomes
     * 88.
     */
    private static int scale(int coordinate, int actualSize, int logicalSize) {
        return Math.round((float) (coordinate * actualSize) / logicalSize);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * One bit per pixel, least significant bit first: pixel 10 is bit 2 of byte 1. A null mask, a
     * negative index or an index past the mask's end reads as unpainted.
     */
    private static boolean isPainted(byte[] paintMask, int pixelIndex) {
        if (paintMask == null || pixelIndex < 0) {
            return false;
        }
        int byteIndex = pixelIndex >>> 3;
        return byteIndex < paintMask.length && (paintMask[byteIndex] & (1 << (pixelIndex & 7))) != 0;
    }
}
