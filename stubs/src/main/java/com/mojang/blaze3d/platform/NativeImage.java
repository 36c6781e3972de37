// Stand-in for the host's com.mojang.blaze3d.platform.NativeImage, not the real class.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    private final Format format;
    private final int width, height;
    /**
     * Pixels sit in a Java int array whatever the format; the host uses native memory.
     */
    private int[] pixels;

    /**
     * calloc is ignored and the array always starts zeroed; the host leaves memory uninitialised
     * when it is false.
     */
    public NativeImage(int width, int height, boolean calloc) { this(Format.RGBA, width, height, calloc); }
    public NativeImage(Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format; this.width = width; this.height = height; this.pixels = new int[width * height];
    }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return y * width + x;
    }

    /** Pixel as ABGR (alpha in the high byte, red in the low byte), like the host. */
    public int m_84985_(int x, int y) { return pixels[index(x, y)]; }
    public void m_84988_(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }
    /**
     * Empty; the host uploads the pixels to OpenGL here.
     */
    public void m_85045_(int level, boolean mipmap) { }

    private static int abgrToArgb(int c) { return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF); }

    private BufferedImage toBuffered() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, abgrToArgb(pixels[y * width + x]));
        return img;
    }

    public byte[] m_85121_() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(toBuffered(), "png", out);
        return out.toByteArray();
    }
    public void m_85066_(Path path) throws IOException { Files.write(path, m_85121_()); }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a readable PNG");
        NativeImage out = new NativeImage(Format.RGBA, img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) for (int x = 0; x < out.width; x++) out.pixels[y * out.width + x] = abgrToArgb(img.getRGB(x, y));
        return out;
    }
    public static NativeImage m_271751_(byte[] bytes) throws IOException { return m_85058_(new ByteArrayInputStream(bytes)); }

    @Override public void close() { pixels = null; }
}
