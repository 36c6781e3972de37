package com.zaldevia.content.painting.gui;

import net.minecraft.client.gui.GuiGraphics;

/** Tiny procedural 9x9 pixel-art tool icons. Color is supplied by the caller
 * (usually the button's text color), so each icon reads correctly in normal,
 * hovered, and active states. */
public final class CyberIcons {
    /**
     * Every icon draws only within the 9x9 square from its origin, columns and rows 0 to 8; the
     * icon buttons center the square using this value, so it has to match the largest offset plus
     * one.
     */
    public static final int SIZE = 9;

    /**
     * Lets the icon buttons take a method reference such as CyberIcons::brush. Implementations
     * paint fixed offsets and do not scale to the button size.
     */
    @FunctionalInterface
    public interface Icon {
        void draw(GuiGraphics g, int x, int y, int color);
    }

    private CyberIcons() {
    }

    /**
     * Fills a single pixel. The fill takes exclusive right and bottom edges, so x + 1 and y + 1
     * cover exactly one pixel.
     */
    private static void px(GuiGraphics g, int x, int y, int color) {
        g.m_280509_(x, y, x + 1, y + 1, color);
    }

    /**
     * Fills a horizontal span of width pixels starting at x on row y; because the right edge is
     * exclusive, a width of 2 covers columns x and x + 1.
     */
    private static void run(GuiGraphics g, int x, int y, int width, int color) {
        g.m_280509_(x, y, x + width, y + 1, color);
    }

    /** A paintbrush held diagonally: handle end on the top right, bristles below. */
    public static void brush(GuiGraphics g, int x, int y, int color) {
        // Rows step down and left to form a diagonal; every run stays within column 8 so the icon
        // keeps inside SIZE.
        run(g, x + 7, y, 2, color);          // handle end
        run(g, x + 6, y + 1, 3, color);
        run(g, x + 5, y + 2, 3, color);      // the handle running diagonally
        run(g, x + 4, y + 3, 3, color);
        run(g, x + 3, y + 4, 3, color);
        run(g, x + 1, y + 5, 3, color);      // bristle tip
        run(g, x, y + 6, 3, color);
        run(g, x, y + 7, 2, color);
        px(g, x, y + 8, color);              // droplet
    }

    /** A droplet: pointed top widening into a rounded body. */
    public static void tint(GuiGraphics g, int x, int y, int color) {
        px(g, x + 4, y, color);              // pointed top
        px(g, x + 4, y + 1, color);
        run(g, x + 3, y + 2, 3, color);
        run(g, x + 3, y + 3, 3, color);
        run(g, x + 2, y + 4, 5, color);      // widest part of the body
        run(g, x + 2, y + 5, 5, color);
        run(g, x + 2, y + 6, 5, color);
        run(g, x + 3, y + 7, 3, color);      // rounded bottom
    }

    /** A bucket with a handle and a drip beside it. */
    public static void bucket(GuiGraphics g, int x, int y, int color) {
        run(g, x + 2, y + 1, 4, color);      // raised handle
        px(g, x + 1, y + 2, color);          // handle sides reaching the body
        px(g, x + 6, y + 2, color);
        px(g, x + 1, y + 3, color);
        px(g, x + 6, y + 3, color);
        run(g, x + 1, y + 4, 6, color);      // solid bucket body
        run(g, x + 1, y + 5, 6, color);
        run(g, x + 1, y + 6, 6, color);
        run(g, x + 2, y + 7, 4, color);      // base tapers
        // The drip sits in column 8, leaving column 7 empty so it reads apart from the body, which
        // ends at column 6.
        px(g, x + 8, y + 4, color);          // drip off the right side
        px(g, x + 8, y + 5, color);
        px(g, x + 8, y + 6, color);
    }

    /** An eraser lying at a slant. */
    public static void erase(GuiGraphics g, int x, int y, int color) {
        run(g, x + 4, y + 1, 4, color);      // top edge, inset from the corner
        run(g, x + 3, y + 2, 5, color);
        run(g, x + 2, y + 3, 5, color);
        run(g, x + 1, y + 4, 5, color);
        run(g, x + 1, y + 5, 4, color);
        run(g, x + 1, y + 6, 3, color);      // tapers off down-left
        run(g, x + 2, y + 7, 5, color);      // bottom edge
    }

    /** An eyedropper: bulb on top, thin neck, tip pointing down. */
    public static void pick(GuiGraphics g, int x, int y, int color) {
        run(g, x + 2, y, 5, color);          // bulb
        px(g, x + 4, y + 1, color);          // shoulder necking down
        run(g, x + 3, y + 2, 3, color);      // barrel
        run(g, x + 3, y + 3, 3, color);
        run(g, x + 3, y + 4, 3, color);
        px(g, x + 4, y + 5, color);          // tip
        px(g, x + 4, y + 6, color);
        // Row 7 is left empty so the drop reads as detached from the tip.
        px(g, x + 4, y + 8, color);          // falling drop
    }

    /** A plus sign. */
    public static void plus(GuiGraphics g, int x, int y, int color) {
        run(g, x + 2, y + 4, 5, color);
        px(g, x + 4, y + 2, color);
        px(g, x + 4, y + 3, color);
        px(g, x + 4, y + 5, color);
        px(g, x + 4, y + 6, color);
    }

    /** A minus sign. */
    public static void minus(GuiGraphics g, int x, int y, int color) {
        run(g, x + 2, y + 4, 5, color);
    }

    /** A dashed mirror axis between two outward-pointing arrowheads. */
    public static void mirror(GuiGraphics g, int x, int y, int color) {
        // Dashes on even rows only, leaving gaps at rows 1, 3, 5 and 7.
        px(g, x + 4, y, color);              // dashes along the axis
        px(g, x + 4, y + 2, color);
        px(g, x + 4, y + 4, color);
        px(g, x + 4, y + 6, color);
        px(g, x + 4, y + 8, color);
        px(g, x + 2, y + 3, color);          // left arrowhead
        px(g, x + 1, y + 4, color);
        px(g, x + 2, y + 4, color);
        px(g, x + 2, y + 5, color);
        px(g, x + 6, y + 3, color);          // right arrowhead
        px(g, x + 6, y + 4, color);
        px(g, x + 7, y + 4, color);
        px(g, x + 6, y + 5, color);
    }

    /** A sun: square core with eight single-pixel rays. */
    public static void light(GuiGraphics g, int x, int y, int color) {
        run(g, x + 3, y + 3, 3, color);      // core
        run(g, x + 3, y + 4, 3, color);
        run(g, x + 3, y + 5, 3, color);
        px(g, x + 4, y, color);              // straight rays
        px(g, x + 4, y + 8, color);
        px(g, x, y + 4, color);
        px(g, x + 8, y + 4, color);
        px(g, x + 1, y + 1, color);          // diagonal rays
        px(g, x + 7, y + 1, color);
        px(g, x + 1, y + 7, color);
        px(g, x + 7, y + 7, color);
    }

    /** A crescent moon opening to the right. */
    public static void dark(GuiGraphics g, int x, int y, int color) {
        run(g, x + 3, y, 3, color);          // upper arc
        run(g, x + 2, y + 1, 2, color);
        run(g, x + 1, y + 2, 2, color);
        run(g, x + 1, y + 3, 2, color);      // outer edge
        run(g, x + 1, y + 4, 2, color);
        run(g, x + 1, y + 5, 2, color);
        run(g, x + 1, y + 6, 2, color);
        run(g, x + 2, y + 7, 2, color);      // lower arc
        run(g, x + 3, y + 8, 3, color);
        // The horn tips at column 6 close the upper and lower arcs, which end at column 5, so the
        // crescent opens to the right.
        px(g, x + 6, y + 1, color);          // horn tips
        px(g, x + 6, y + 7, color);
    }
}
