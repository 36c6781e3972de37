/*
 * Holds one colour as hue, saturation and brightness floats in 0..1 and draws a 50x104 picker: a
 * saturation/brightness square textured for the current hue, a vertical hue strip, two markers and
 * a preview swatch. Mouse handlers take coordinates relative to the picker's top-left corner and
 * update the floats. A drag begun in mouseClicked continues through mouseDragged until
 * mouseReleased. render redraws the square's pixels only when the hue has changed, while the hue
 * strip texture is built once and shared as static state by every instance. close frees the
 * per-instance texture, and the hex and ARGB setters both convert through rgbToHsv.
 */
package com.zaldevia.client.painting;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class CyberwarePaintColorPicker {
    public static final int WIDTH = 50;
    public static final int HEIGHT = 104;
    public static final int HEX_FIELD_HEIGHT = 12;

    private static final int PADDING = 2;
    private static final int HUE_BAR_WIDTH = 7;
    private static final int PREVIEW_HEIGHT = 12;
    /**
     * The square fills what remains after the padding on both sides, the hue bar and the gap
     * before it: 50 - 4 - 7 - 2 = 37 pixels wide.
     */
    private static final int SV_WIDTH = WIDTH - PADDING * 2 - HUE_BAR_WIDTH - PADDING;
    /**
     * Height left above the preview strip and its gap: 104 - 4 - 12 - 2 = 86 pixels, which the hue
     * bar shares.
     */
    private static final int SV_HEIGHT = HEIGHT - PADDING * 2 - PREVIEW_HEIGHT - PADDING;
    /**
     * Shared by all pickers and built once, on the first render; close does not release it.
     */
    private static ResourceLocation hueTextureLocation;
    private static DynamicTexture hueTexture;

    private float hue;
    private float saturation = 1.0F;
    private float brightness = 1.0F;
    private boolean draggingSaturationValue;
    private boolean draggingHue;
    private DynamicTexture saturationValueTexture;
    private ResourceLocation saturationValueTextureLocation;
    /**
     * Hue the square's pixels were last drawn for; NaN so that the first render always builds
     * them, because NaN's bits never match a real hue.
     */
    private float cachedSaturationValueHue = Float.NaN;

    public CyberwarePaintColorPicker() {
        // Default red-orange: r=255, g=59, b=48 gives hue about 0.009, saturation about 0.81 and
        // brightness 1.
        this.setFromArgb(0xFFFF3B30);
    }

    public int getSelectedColorArgb() {
        // Alpha is forced opaque on top of the RGB bits produced by the HSV conversion.
        return 0xFF000000 | Mth.m_14169_(this.hue, this.saturation, this.brightness);
    }

    public String getHexRgb() {
        int rgb = this.getSelectedColorArgb() & 0x00FFFFFF;
        // Always six upper-case, zero-padded digits (0x00FF10 gives 00FF10), a form that
        // trySetFromHex accepts back.
        return String.format("%06X", rgb);
    }

    public void setFromArgb(int argb) {
        // Alpha is ignored; only the three colour bytes feed the HSV conversion.
        int red = argb >>> 16 & 0xFF;
        int green = argb >>> 8 & 0xFF;
        int blue = argb & 0xFF;
        float[] hsv = rgbToHsv(red, green, blue);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.brightness = hsv[2];
    }

    public boolean trySetFromHex(String rawHex) {
        if (rawHex == null) {
            return false;
        }
        // Every '#' is removed, not only a leading one, so ' #ff3b30 ' becomes ff3b30; on any
        // rejection the current colour stays unchanged.
        String cleaned = rawHex.trim().replace("#", "");
        if (cleaned.length() != 6 || !cleaned.matches("[0-9A-Fa-f]{6}")) {
            return false;
        }

        // The regex already limits the input to six hex digits, which always fit in an int, so the
        // catch only guards the parse.
        try {
            int rgb = Integer.parseInt(cleaned, 16);
            this.setFromArgb(0xFF000000 | rgb);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public void render(GuiGraphics graphics, Font font, int left, int top) {
        int svLeft = left + PADDING;
        int svTop = top + PADDING;
        int hueLeft = left + WIDTH - HUE_BAR_WIDTH - PADDING;

        graphics.m_280509_(left, top, left + WIDTH, top + HEIGHT, 0xFF101820);
        // The square and the hue bar are drawn 1:1 from textures of exactly their on-screen size.
        graphics.m_280163_(this.saturationValueTexture(), svLeft, svTop, 0.0F, 0.0F, SV_WIDTH, SV_HEIGHT, SV_WIDTH, SV_HEIGHT);
        graphics.m_280163_(hueTexture(), hueLeft, svTop, 0.0F, 0.0F, HUE_BAR_WIDTH, SV_HEIGHT, HUE_BAR_WIDTH, SV_HEIGHT);

        // Saturation maps left to right and brightness top to bottom, inverted; for example,
        // saturation 0.5 puts the marker 18 pixels into the 37-wide square.
        int markerX = svLeft + Math.round(this.saturation * (SV_WIDTH - 1));
        int markerY = svTop + Math.round((1.0F - this.brightness) * (SV_HEIGHT - 1));
        // A 3x3 white box with a black centre pixel keeps the marker visible on both light and
        // dark colours.
        graphics.m_280509_(markerX - 1, markerY - 1, markerX + 2, markerY + 2, 0xFFFFFFFF);
        graphics.m_280509_(markerX, markerY, markerX + 1, markerY + 1, 0xFF000000);

        // Hue 0 sits at the top row and hue 1 at the bottom, matching how hueTexture fills its
        // rows.
        int hueMarkerY = svTop + Math.round(this.hue * (SV_HEIGHT - 1));
        graphics.m_280509_(hueLeft - 1, hueMarkerY, hueLeft + HUE_BAR_WIDTH + 1, hueMarkerY + 1, 0xFFFFFFFF);

        // The preview strip starts 90 pixels down, leaving a two-pixel gap below the square, which
        // ends at 88.
        int previewTop = top + HEIGHT - PREVIEW_HEIGHT - PADDING;
        // A one-pixel frame is filled first, and the selected colour is then painted inside it.
        graphics.m_280509_(left + PADDING - 1, previewTop - 1, left + WIDTH - PADDING + 1, previewTop + PREVIEW_HEIGHT + 1, 0xFF2F3D49);
        graphics.m_280509_(left + PADDING, previewTop, left + WIDTH - PADDING, previewTop + PREVIEW_HEIGHT, this.getSelectedColorArgb());
    }

    /**
     * Coordinates must already be relative to the left and top given to render, because the hit
     * tests compare against PADDING alone. Only button 0 starts a drag.
     */
    public boolean mouseClicked(int localX, int localY, int button) {
        if (button != 0) {
            return false;
        }

        if (this.containsSaturationValue(localX, localY)) {
            this.draggingSaturationValue = true;
            this.updateSaturationValue(localX, localY);
            return true;
        }

        if (this.containsHue(localX, localY)) {
            this.draggingHue = true;
            this.updateHue(localY);
            return true;
        }

        return false;
    }

    /**
     * Keeps updating whichever area the drag began in, even after the pointer leaves it, because
     * the updates clamp to 0..1.
     */
    public boolean mouseDragged(int localX, int localY) {
        if (this.draggingSaturationValue) {
            this.updateSaturationValue(localX, localY);
            return true;
        }

        if (this.draggingHue) {
            this.updateHue(localY);
            return true;
        }

        return false;
    }

    public void mouseReleased() {
        this.draggingSaturationValue = false;
        this.draggingHue = false;
    }

    public boolean isDragging() {
        return this.draggingSaturationValue || this.draggingHue;
    }

    /**
     * Frees only this instance's square texture and resets the cache, so a later render builds a
     * fresh one; the shared hue texture stays.
     */
    public void close() {
        if (this.saturationValueTexture != null) {
            this.saturationValueTexture.close();
            this.saturationValueTexture = null;
            this.saturationValueTextureLocation = null;
            this.cachedSaturationValueHue = Float.NaN;
        }
    }

    private ResourceLocation saturationValueTexture() {
        // Comparing bit patterns makes the NaN sentinel fail, so the pixels are redrawn only after
        // a hue change; saturation and brightness move the marker but never alter these pixels.
        if (this.saturationValueTextureLocation != null && Float.floatToIntBits(this.cachedSaturationValueHue) == Float.floatToIntBits(this.hue)) {
            return this.saturationValueTextureLocation;
        }

        if (this.saturationValueTexture == null) {
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, SV_WIDTH, SV_HEIGHT, false);
            this.saturationValueTexture = new DynamicTexture(image);
            // The nanoTime suffix gives each picker instance its own registered name, so two
            // pickers do not share one square texture.
            this.saturationValueTextureLocation = Minecraft.m_91087_()
                .m_91097_()
                .m_118490_("project_zaldevia/color_picker/saturation_value_" + System.nanoTime(), this.saturationValueTexture);
        }

        // Pixels are rewritten into the existing image and pushed to the texture before the cached
        // hue is updated.
        updateSaturationValueTexture(this.saturationValueTexture.m_117991_(), this.hue);
        this.saturationValueTexture.m_117985_();
        this.cachedSaturationValueHue = this.hue;
        return this.saturationValueTextureLocation;
    }

    private static ResourceLocation hueTexture() {
        if (hueTextureLocation != null) {
            return hueTextureLocation;
        }

        NativeImage image = new NativeImage(NativeImage.Format.RGBA, HUE_BAR_WIDTH, SV_HEIGHT, false);
        for (int y = 0; y < SV_HEIGHT; y++) {
            // Max(1, ...) guards the divide; with 86 rows, row 43 gets hue 43/85, about 0.506, and
            // the last row gets hue 1.
            float hue = (float) y / Math.max(1, SV_HEIGHT - 1);
            int nativeColor = rgbToNative(Mth.m_14169_(hue, 1.0F, 1.0F));
            for (int x = 0; x < HUE_BAR_WIDTH; x++) {
                image.m_84988_(x, y, nativeColor);
            }
        }

        hueTexture = new DynamicTexture(image);
        hueTextureLocation = Minecraft.m_91087_()
            .m_91097_()
            .m_118490_("project_zaldevia/color_picker/hue", hueTexture);
        return hueTextureLocation;
    }

    /**
     * Columns run saturation 0..1 left to right and rows run brightness 1..0 top to bottom, the
     * same mapping that updateSaturationValue inverts.
     */
    private static void updateSaturationValueTexture(NativeImage image, float hue) {
        if (image == null) {
            return;
        }

        for (int y = 0; y < SV_HEIGHT; y++) {
            float value = 1.0F - (float) y / Math.max(1, SV_HEIGHT - 1);
            for (int x = 0; x < SV_WIDTH; x++) {
                float saturation = (float) x / Math.max(1, SV_WIDTH - 1);
                image.m_84988_(x, y, rgbToNative(Mth.m_14169_(hue, saturation, value)));
            }
        }
    }

    /**
     * Swaps red and blue so that red lands in the low byte, the order these image pixels are
     * written in, with alpha forced to 255.
     */
    private static int rgbToNative(int rgb) {
        int red = rgb >>> 16 & 0xFF;
        int green = rgb >>> 8 & 0xFF;
        int blue = rgb & 0xFF;
        return 0xFF000000 | blue << 16 | green << 8 | red;
    }

    private boolean containsSaturationValue(int localX, int localY) {
        return localX >= PADDING && localX < PADDING + SV_WIDTH && localY >= PADDING && localY < PADDING + SV_HEIGHT;
    }

    private boolean containsHue(int localX, int localY) {
        // The hue bar spans local x 41 to 47; the gap at 39 to 40 between it and the square
        // belongs to neither area.
        int hueLeft = WIDTH - HUE_BAR_WIDTH - PADDING;
        return localX >= hueLeft
            && localX < hueLeft + HUE_BAR_WIDTH
            && localY >= PADDING
            && localY < PADDING + SV_HEIGHT;
    }

    private void updateSaturationValue(int localX, int localY) {
        // Example: localX 20 gives (20 - 2) / 36 = 0.5 saturation; localY 2 gives brightness 1,
        // and localY 87 or more gives 0.
        this.saturation = Mth.m_14036_((float) (localX - PADDING) / Math.max(1, SV_WIDTH - 1), 0.0F, 1.0F);
        this.brightness = Mth.m_14036_(1.0F - (float) (localY - PADDING) / Math.max(1, SV_HEIGHT - 1), 0.0F, 1.0F);
    }

    private void updateHue(int localY) {
        this.hue = Mth.m_14036_((float) (localY - PADDING) / Math.max(1, SV_HEIGHT - 1), 0.0F, 1.0F);
    }

    private static float[] rgbToHsv(int red, int green, int blue) {
        float redNorm = red / 255.0F;
        float greenNorm = green / 255.0F;
        float blueNorm = blue / 255.0F;
        float max = Math.max(redNorm, Math.max(greenNorm, blueNorm));
        float min = Math.min(redNorm, Math.min(greenNorm, blueNorm));
        float delta = max - min;
        float hue = 0.0F;

        // Greys, where max equals min, keep hue 0, which avoids dividing by a near-zero delta.
        if (delta > 0.00001F) {
            if (max == redNorm) {
                // Java's % keeps the sign, so green below blue gives a negative sector; for
                // example, r=255, g=0, b=128 yields -0.502, which becomes about 0.916 after
                // dividing by 6 and adding 1.
                hue = ((greenNorm - blueNorm) / delta) % 6.0F;
            } else if (max == greenNorm) {
                hue = (blueNorm - redNorm) / delta + 2.0F;
            } else {
                hue = (redNorm - greenNorm) / delta + 4.0F;
            }

            hue /= 6.0F;
            if (hue < 0.0F) {
                hue += 1.0F;
            }
        }

        // Black returns saturation 0 instead of dividing by zero.
        float saturation = max <= 0.00001F ? 0.0F : delta / max;
        return new float[]{hue, saturation, max};
    }
}
