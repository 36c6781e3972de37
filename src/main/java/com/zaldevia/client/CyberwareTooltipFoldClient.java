/*
 * Rewrites tooltips for this mod's own items once other listeners have finished. It acts only when
 * tooltip index 1 reads like "Name (Slot)" and index 2 mentions both tier and load. When both
 * hold, index 1 becomes a translated slot line. Unless Shift is held, everything after index 2 is
 * then dropped and a translated Shift hint is appended. parseSlotFromSubtitle and hasTierAndLoad
 * are the two guards that decide whether any folding happens.
 */
package com.zaldevia.client;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Folds implant tooltips to name / slot / tier+load / Shift hint. Uses translatable tooltip for the fixed line
 * {@code tooltip.…hold_shift_for_summary}.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyberwareTooltipFoldClient {

    /** Title/subtitle RPG line: {@code Name (Slot)} supports CJK etc. */
    private static final Pattern TITLE_WITH_SLOT_SUFFIX = Pattern.compile("^(.+) \\(([^()]+)\\)\\s*$");

    /** "[Shift]" in light gray (#D0D0D0). */
    private static final TextColor SHIFT_KEY_HINT_COLOR = TextColor.m_131266_(0xD0D0D0);

    private CyberwareTooltipFoldClient() {}

    /**
     * LOWEST priority runs this after other tooltip listeners, so the folding works on their
     * finished list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemTooltip(final ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) {
            return;
        }

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A null registry key also exits here, as does any namespace other than project_zaldevia.
        if (id == null || !"project_zaldevia".equals(id.m_135827_())) {
            return;
        }

        List<Component> tooltip = event.getToolTip();
        // Index 0 is the name, and indices 1 and 2 must both exist for the checks below.
        if (tooltip.size() < 3) {
            return;
        }

        String line1 = tooltip.get(1).getString();
        String line2 = tooltip.get(2).getString();
        Optional<String> slotOpt = parseSlotFromSubtitle(line1);
        // Both guards must pass, or the tooltip is not in the expected implant layout and stays
        // untouched.
        if (slotOpt.isEmpty() || !hasTierAndLoad(line2)) {
            return;
        }

        // Only the captured slot text is kept: a subtitle "Arm Blade (Arms)" passes "Arms" as the
        // translation argument.
        tooltip.set(
                1,
                Component.m_237110_("tooltip.project_zaldevia.cyberware_slot", slotOpt.get())
                        .m_130940_(ChatFormatting.GRAY));

        // With Shift held, the full detail lines stay below the rewritten slot line.
        if (Screen.m_96638_()) {
            return;
        }

        if (tooltip.size() > 3) {
            // Clearing the subList view removes the entries from the event's own list, leaving
            // indices 0 to 2.
            tooltip.subList(3, tooltip.size()).clear();
        }

        // "[Shift]" is passed as an argument so each locale places it within the translated sentence.
        Component shiftHint = Component.m_237113_("[Shift]")
                .m_130948_(Style.f_131099_.m_131148_(SHIFT_KEY_HINT_COLOR));
        tooltip.add(Component.m_237110_("tooltip.project_zaldevia.hold_shift_for_summary", shiftHint)
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static Optional<String> parseSlotFromSubtitle(String subtitle) {
        // matches() needs the whole string to fit. Because (.+) is greedy, the last parenthesised
        // group wins: "A (B) (C)" yields "C". Group 2 forbids parentheses, so "A (B(C))" fails.
        Matcher m = TITLE_WITH_SLOT_SUFFIX.matcher(subtitle);
        if (!m.matches()) {
            return Optional.empty();
        }
        return Optional.of(m.group(2).trim());
    }

    private static boolean hasTierAndLoad(String tierLoadLine) {
        // Lowering with Locale.ROOT makes the check case-insensitive, so "Tier: 2 | LOAD: 5"
        // passes. Both substrings are needed, in either order.
        String lower = tierLoadLine.toLowerCase(Locale.ROOT);
        return lower.contains("tier:") && lower.contains("load:");
    }
}
