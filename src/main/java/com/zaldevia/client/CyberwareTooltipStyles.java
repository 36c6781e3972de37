/*
 * Builds literal text components for cyberware tooltips: description text in a fixed soft-blue RGB
 * colour, and attribute text in gray.
 */
package com.zaldevia.client;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Tooltip styling helpers for Zaldevia cyberware items. */
public final class CyberwareTooltipStyles {

    /** Soft blue description text (RGB). */
    public static final TextColor DESCRIPTION_COLOR = TextColor.m_131266_(0x66CCFF);

    private CyberwareTooltipStyles() {}

    public static Component description(String text) {
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131148_(DESCRIPTION_COLOR));
    }

    public static Component attribute(String text) {
        return Component.m_237113_(text).m_130940_(ChatFormatting.GRAY);
    }
}
