/*
 * Draws the painting station's interface chrome from filled rectangles, one-pixel lines and font
 * text, taking colors from the constants below. fillCutPanel and strokeCutPanel are the base pair:
 * the fill leaves a stepped triangle out of each corner and the stroke lands on the pixels just
 * outside it, so a fill followed by a stroke of the same rect and cut gives a closed bevelled
 * outline. The frame, panel and slot helpers stack such layers back to front, so each later call
 * paints over earlier ones. The three button painters share one cut-corner body whose returned
 * color is used for either the text label or the CyberIcons glyph.
 */
package com.zaldevia.content.painting.gui;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Palette and procedural chrome: cut-corner panels, section headers,
 * buttons, and insets, all drawn from plain fills. */
public final class CyberTheme {
    // Surfaces.
    public static final int SCREEN_BG = 0xF8070A0E;
    public static final int SCREEN_BG_INNER = 0xF80C1118;
    public static final int PANEL_BG = 0xF0101821;
    public static final int PANEL_DARK = 0xFF0B0F14;
    public static final int INSET_BG = 0xFF0A0E13;
    public static final int VIEWPORT_BG = 0xFF121A22;

    // Edges.
    public static final int BORDER = 0xFF24323E;
    public static final int BORDER_LIGHT = 0xFF35495A;

    // Accents: one primary readout color plus a warm secondary.
    public static final int NEON = 0xFF2BD9FF;
    public static final int NEON_DIM = 0xFF15616F;
    public static final int NEON_SOFT = 0x402BD9FF;
    public static final int MAGENTA = 0xFFFF2A6D;
    public static final int MAGENTA_DIM = 0xFF6E1632;

    // Text.
    public static final int TEXT = 0xFFE7F6FF;
    public static final int TEXT_NEON = 0xFF7FE9FF;
    public static final int TEXT_DIM = 0xFF6E8898;

    // Semantics.
    public static final int DANGER = 0xFFE5394A;
    public static final int DANGER_DIM = 0xFF4A1620;

    public static final int MODAL_BACKDROP = 0xC0000000;

    /**
     * Button state colors, read only by drawButtonBody.
     */
    private static final int BUTTON_BG = 0xFF141E27;
    private static final int BUTTON_BG_HOVER = 0xFF1D2B36;
    private static final int BUTTON_BG_ACTIVE = 0xFF0E3A46;
    private static final int BUTTON_BORDER = 0xFF2A3845;
    private static final int BUTTON_BORDER_HOVER = 0xFF3FA9C4;
    private static final int BUTTON_TEXT = 0xFFD7E4EE;
    private static final int BUTTON_TEXT_ACTIVE = 0xFFCFF6FF;
    private static final int BUTTON_TEXT_DISABLED = 0xFF5C6B77;

    private CyberTheme() {
    }

    /** A surface clipped at all four corners by `cut` pixels. */
    public static void fillCutPanel(GuiGraphics g, int x, int y, int w, int h, int cut, int color) {
        // The centre column spans the full height between the two cut columns, while the side
        // strips stop `cut` pixels short of top and bottom. Row r of the loop adds r pixels beside
        // each strip, so with cut = 3 the unfilled corner is 3, 2 and 1 pixels wide on rows 0, 1
        // and 2. A cut of 0 gives a plain rectangle.
        g.m_280509_(x + cut, y, x + w - cut, y + h, color);
        g.m_280509_(x, y + cut, x + cut, y + h - cut, color);
        g.m_280509_(x + w - cut, y + cut, x + w, y + h - cut, color);
        for (int row = 1; row < cut; row++) {
            g.m_280509_(x + cut - row, y + row, x + cut, y + row + 1, color);
            g.m_280509_(x + w - cut, y + row, x + w - cut + row, y + row + 1, color);
            g.m_280509_(x + cut - row, y + h - row - 1, x + cut, y + h - row, color);
            g.m_280509_(x + w - cut, y + h - row - 1, x + w - cut + row, y + h - row, color);
        }
    }

    /** A one-pixel outline traced through the same `cut`-clipped corners. */
    public static void strokeCutPanel(GuiGraphics g, int x, int y, int w, int h, int cut, int color) {
        // The straight edges stop where the corner diagonals begin. The loop then sets one pixel
        // per row, stepping outward: with cut = 3 the top-left diagonal lands on x+2, x+1 and x
        // for rows 0 to 2. Those are exactly the pixels fillCutPanel leaves empty beside its edge,
        // and the left edge resumes at y+3.
        g.m_280656_(x + cut, x + w - cut - 1, y, color);
        g.m_280656_(x + cut, x + w - cut - 1, y + h - 1, color);
        g.m_280315_(x, y + cut, y + h - cut - 1, color);
        g.m_280315_(x + w - 1, y + cut, y + h - cut - 1, color);
        for (int row = 0; row < cut; row++) {
            g.m_280509_(x + cut - row - 1, y + row, x + cut - row, y + row + 1, color);
            g.m_280509_(x + w - cut + row, y + row, x + w - cut + row + 1, y + row + 1, color);
            g.m_280509_(x + cut - row - 1, y + h - row - 1, x + cut - row, y + h - row, color);
            g.m_280509_(x + w - cut + row, y + h - row - 1, x + w - cut + row + 1, y + h - row, color);
        }
    }

    /** The outermost window frame: dark body, edge stroke, and neon corner brackets. */
    public static void drawScreenFrame(GuiGraphics g, int x, int y, int w, int h) {
        int cut = 8;
        // The strokes come after the fills so the edges stay visible. The second stroke is inset
        // by 1 with a cut one smaller, which keeps its diagonals parallel to the outer ones. The
        // brackets are laid one pixel outside the frame's bounds.
        fillCutPanel(g, x, y, w, h, cut, SCREEN_BG);
        fillCutPanel(g, x + 3, y + 3, w - 6, h - 6, cut - 2, SCREEN_BG_INNER);
        strokeCutPanel(g, x, y, w, h, cut, NEON_DIM);
        strokeCutPanel(g, x + 1, y + 1, w - 2, h - 2, cut - 1, 0xFF0F2A33);
        drawCornerBrackets(g, x - 1, y - 1, w + 2, h + 2, 10, NEON);
    }

    /** A content panel with a faint highlight along its top edge. */
    public static void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        fillCutPanel(g, x, y, w, h, 3, PANEL_BG);
        strokeCutPanel(g, x, y, w, h, 3, BORDER);
        // The highlight runs from x+4 to x+w-5, staying inside the 3-pixel cut corners.
        g.m_280656_(x + 4, x + w - 5, y + 1, 0x2EFFFFFF);
    }

    /** A recessed readout well around slots or controls. */
    public static void drawInset(GuiGraphics g, int x, int y, int w, int h) {
        // The dark surround reaches 2 pixels beyond the given rect, so callers pass the content
        // bounds. Near-black top and left lines paired with BORDER bottom and right lines give the
        // recessed look.
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, PANEL_DARK);
        g.m_280509_(x, y, x + w, y + h, INSET_BG);
        g.m_280656_(x - 2, x + w + 1, y - 2, 0xFF050709);
        g.m_280315_(x - 2, y - 2, y + h + 1, 0xFF050709);
        g.m_280656_(x - 2, x + w + 1, y + h + 1, BORDER);
        g.m_280315_(x + w + 1, y - 2, y + h + 1, BORDER);
    }

    /** Four L-shaped corner brackets. */
    public static void drawCornerBrackets(GuiGraphics g, int x, int y, int w, int h, int len, int color) {
        // Each pair of calls draws one corner: a horizontal and a vertical arm meeting at that
        // corner pixel of the rect and running inward by len along its edges.
        g.m_280656_(x, x + len, y, color);
        g.m_280315_(x, y, y + len, color);
        g.m_280656_(x + w - len - 1, x + w - 1, y, color);
        g.m_280315_(x + w - 1, y, y + len, color);
        g.m_280656_(x, x + len, y + h - 1, color);
        g.m_280315_(x, y + h - len - 1, y + h - 1, color);
        g.m_280656_(x + w - len - 1, x + w - 1, y + h - 1, color);
        g.m_280315_(x + w - 1, y + h - len - 1, y + h - 1, color);
    }

    /** A section heading: a compact magenta accent bar and an all-caps label. */
    public static void drawHeader(GuiGraphics g, Font font, int x, int y, String label) {
        g.m_280509_(x, y, x + 2, y + 8, MAGENTA);
        // Locale.ROOT keeps upper-casing independent of the default locale. The text starts 3
        // pixels to the right of the 2-pixel bar.
        g.m_280614_(font, Component.m_237113_(label.toUpperCase(Locale.ROOT)), x + 5, y, TEXT_NEON, false);
    }

    /** A thin border-colored line with a magenta accent tip. */
    public static void drawDivider(GuiGraphics g, int x, int y, int w) {
        g.m_280656_(x, x + w - 1, y, BORDER);
        // This is drawn after the line, so the first 4 pixels show magenta.
        g.m_280509_(x, y, x + 4, y + 1, MAGENTA);
    }

    /** A framed grid of item-slot wells. */
    public static void drawSlotGrid(GuiGraphics g, int x, int y, int columns, int rows) {
        // Slots sit on an 18-pixel pitch with a 3-pixel frame around the whole block. For 9
        // columns and 3 rows, the wells cover 162 by 54 and the framed area is 168 by 60.
        g.m_280509_(x - 3, y - 3, x + columns * 18 + 3, y + rows * 18 + 3, PANEL_DARK);
        strokeCutPanel(g, x - 3, y - 3, columns * 18 + 6, rows * 18 + 6, 2, BORDER);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlotBack(g, x + column * 18, y + row * 18);
            }
        }
    }

    /** A single item-slot well: recessed rim, lit bottom and right edges. */
    public static void drawSlotBack(GuiGraphics g, int slotX, int slotY) {
        // The rim is one pixel wider than the 16 by 16 well on each side. The lit lines then paint
        // over the well's bottom row and right column.
        g.m_280509_(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF1B262E);
        g.m_280509_(slotX, slotY, slotX + 16, slotY + 16, 0xFF0C1217);
        g.m_280656_(slotX, slotX + 15, slotY + 15, 0xFF222F39);
        g.m_280315_(slotX + 15, slotY, slotY + 15, 0xFF222F39);
    }

    /** An accented slot: magenta rim and magenta corner brackets. */
    public static void drawAccentSlot(GuiGraphics g, int slotX, int slotY) {
        // Layers go from outside to inside: the dim magenta square, the brackets 3 pixels out,
        // then the normal rim and well on top. This leaves a one-pixel magenta ring between
        // offsets -2 and -1.
        g.m_280509_(slotX - 2, slotY - 2, slotX + 18, slotY + 18, MAGENTA_DIM);
        drawCornerBrackets(g, slotX - 3, slotY - 3, 22, 22, 4, MAGENTA);
        g.m_280509_(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF1B262E);
        g.m_280509_(slotX, slotY, slotX + 16, slotY + 16, 0xFF0C1217);
    }

    /**
     * A framed menu button: centered label plus a cut bottom-right corner.
     * `active` renders the selected-tool state with a neon frame and brighter fill.
     */
    public static void drawButtonChrome(GuiGraphics g, Font font, int x, int y, int w, int h,
                                        String label, boolean active, boolean hovered, boolean enabled) {
        int textColor = drawButtonBody(g, x, y, w, h, active, hovered, enabled);
        // The label is trimmed to w - 4 pixels of font width before it is centred. textY centres
        // an 8-pixel line and nudges it down one, so with h = 20, textY = y + 7.
        String trimmed = font.m_92834_(label, w - 4);
        int textX = x + (w - font.m_92895_(trimmed)) / 2;
        int textY = y + (h - 8) / 2 + 1;
        g.m_280614_(font, Component.m_237113_(trimmed), textX, textY, textColor, false);
    }

    /** The red danger variant of the menu button. */
    public static void drawDangerButtonChrome(GuiGraphics g, Font font, int x, int y, int w, int h,
                                              String label, boolean hovered, boolean enabled) {
        // Uses the same cut-corner drawing as drawButtonBody but has no active state. Here enabled
        // changes only the label color, not the frame.
        int border = hovered ? DANGER : DANGER_DIM;
        int background = hovered ? DANGER_DIM : PANEL_DARK;
        g.m_280509_(x, y, x + w, y + h, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, background);
        g.m_280509_(x + w - 3, y + h - 3, x + w, y + h, PANEL_BG);
        g.m_280509_(x + w - 3, y + h - 2, x + w - 2, y + h - 1, border);
        g.m_280509_(x + w - 2, y + h - 3, x + w - 1, y + h - 2, border);

        String trimmed = font.m_92834_(label, w - 4);
        int textX = x + (w - font.m_92895_(trimmed)) / 2;
        int textY = y + (h - 8) / 2 + 1;
        g.m_280614_(font, Component.m_237113_(trimmed), textX, textY, enabled ? TEXT : TEXT_DIM, false);
    }

    /** A framed square tool button: the icon is centered in the button. */
    public static void drawIconButtonChrome(GuiGraphics g, int x, int y, int w, int h,
                                            CyberIcons.Icon icon, boolean active, boolean hovered, boolean enabled) {
        int iconColor = drawButtonBody(g, x, y, w, h, active, hovered, enabled);
        // For a 20 by 20 button, (20 - 9) / 2 = 5 puts the 9-pixel icon at x + 5, y + 5. Any odd
        // leftover pixel goes to the right and bottom.
        int iconX = x + (w - CyberIcons.SIZE) / 2;
        int iconY = y + (h - CyberIcons.SIZE) / 2;
        icon.draw(g, iconX, iconY, iconColor);
    }

    /**
     * Paints the shared button frame and returns the color for the label or icon. Active outranks
     * hovered for both fill and border. A disabled button keeps its frame colors and only gets
     * BUTTON_TEXT_DISABLED, even when it is active.
     */
    private static int drawButtonBody(GuiGraphics g, int x, int y, int w, int h,
                                      boolean active, boolean hovered, boolean enabled) {
        int bg = active ? BUTTON_BG_ACTIVE : hovered ? BUTTON_BG_HOVER : BUTTON_BG;
        int border = active ? NEON : hovered ? BUTTON_BORDER_HOVER : BUTTON_BORDER;
        g.m_280509_(x, y, x + w, y + h, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, bg);
        // The bottom-right 3 by 3 corner is repainted with PANEL_BG to cut it away, and then two
        // border pixels redraw the diagonal edge.
        g.m_280509_(x + w - 3, y + h - 3, x + w, y + h, PANEL_BG);
        g.m_280509_(x + w - 3, y + h - 2, x + w - 2, y + h - 1, border);
        g.m_280509_(x + w - 2, y + h - 3, x + w - 1, y + h - 2, border);
        if (active) {
            // The soft neon halo sits one pixel outside the button's own bounds.
            g.m_280656_(x - 1, x + w, y - 1, NEON_SOFT);
            g.m_280656_(x - 1, x + w, y + h, NEON_SOFT);
            g.m_280315_(x - 1, y - 1, y + h, NEON_SOFT);
            g.m_280315_(x + w, y - 1, y + h, NEON_SOFT);
        }
        return !enabled ? BUTTON_TEXT_DISABLED : active ? BUTTON_TEXT_ACTIVE : BUTTON_TEXT;
    }
}
