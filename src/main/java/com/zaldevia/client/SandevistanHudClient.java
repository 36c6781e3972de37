/*
 * Adds Sandevistan stat lines to item tooltips and draws a charge bar with a status label on the
 * HUD for the local player. onTooltip looks up a client-side descriptor by the item's registry id.
 * It builds summary, stat, branch, special and warning lines and splices them in after the first
 * "Tier:" or "Load:" line. renderStatusHud reads charge and active state from
 * SandevistanStateUtil, picks normal or overdrive text and colors, draws through renderChargeHud,
 * and returns the next y so callers can stack HUD elements. reservedHudHeight reports that same
 * step height under the same install checks, and logging out clears the synced client descriptors.
 */
package com.zaldevia.client;

import com.zaldevia.face.overlay.FaceOverlayStateResolver;
import com.zaldevia.sandevistan.SandevistanDescriptor;
import com.zaldevia.sandevistan.SandevistanDescriptors;
import com.zaldevia.sandevistan.SandevistanStateUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
        modid = "project_zaldevia",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class SandevistanHudClient {
    private static final int HUD_X = 12;
    private static final int HUD_Y = 12;
    private static final int HUD_TEXT_SHADOW = 0x80202828;
    private static final int BAR_WIDTH = 136;
    private static final int BAR_HEIGHT = 8;
    private static final int HUD_STACK_SPACING = 8;
    private static final int BORDER_COLOR = 0x70030707;
    private static final int BACKGROUND_COLOR = 0x70071212;
    private static final int FILL_COLOR = 0xD031D88D;
    private static final int ACCENT_COLOR = 0xC868FFC6;
    private static final int TEXT_COLOR = 0xF0F2FFF7;
    private static final int OVERDRIVE_BACKGROUND_COLOR = 0x8A180808;
    private static final int OVERDRIVE_FILL_COLOR = 0xE0D83636;
    private static final int OVERDRIVE_ACCENT_COLOR = 0xE0FF7C7C;
    private static final int OVERDRIVE_TEXT_COLOR = 0xFFF8D2D2;
    /**
     * Health must be strictly above 9.0 for overdriveReady; otherwise an inactive, undercharged
     * status gains the "OVERUSE LOCK LOW HP" note.
     */
    private static final float OVERDRIVE_HEALTH_TRIGGER = 9.0F;

    private SandevistanHudClient() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // The profiler token is closed in the finally block, so each early return below still ends
        // the section.
        long section = WorldJoinLoadDebugProfiler.beginSection("SandevistanHudClient.onTooltip");
        try {
            ItemStack stack = event.getItemStack();
            if (stack.isEmpty()) {
                return;
            }

            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.getItem());
            if (itemId == null) {
                return;
            }

            // Items without a client descriptor return here and leave the tooltip untouched.
            SandevistanDescriptor descriptor = SandevistanDescriptors.clientByItemId(itemId.toString());
            if (descriptor == null) {
                return;
            }

            List<Component> additions = new ArrayList<>();
            // Tier-dependent values need a player to resolve upgrades, so without one a single
            // generic line replaces the summary, stat and branch lines.
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                additions.add(buildSummaryLine(player, descriptor));
                additions.addAll(buildStatLines(player, descriptor));
                additions.addAll(buildDynamicSpecialBranchLines(player, descriptor));
            } else {
                additions.add(CyberwareTooltipStyles.description("Dynamic stats depend on unlocked upgrades"));
            }
            // Special lines and the warning do not depend on the player and are added in both
            // cases.
            additions.addAll(buildSpecialLines(descriptor));
            if (!descriptor.warning().isBlank()) {
                additions.add(Component.literal(descriptor.warning()).withStyle(ChatFormatting.RED));
            }

            // All additions go in as one block at a single index, keeping their relative order.
            int insertIndex = findInsertIndex(event.getToolTip());
            event.getToolTip().addAll(insertIndex, additions);
        } finally {
            WorldJoinLoadDebugProfiler.endSection("SandevistanHudClient.onTooltip", section);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("SandevistanHudClient.onClientLogout");
        try {
            SandevistanDescriptors.clearClientSync();
        } finally {
            WorldJoinLoadDebugProfiler.endSection("SandevistanHudClient.onClientLogout", section);
        }
    }

    /**
     * Returns y unchanged when nothing is drawn; otherwise returns y advanced by bar height, font
     * line height and spacing, the same amount reservedHudHeight reports.
     */
    public static int renderStatusHud(GuiGraphics graphics, LocalPlayer player, int x, int y) {
        if (!FaceOverlayStateResolver.hasInstalledFaceCyberware(player)) {
            return y;
        }
        if (player == null || !SandevistanStateUtil.hasInstalledSandevistanForHud(player)) {
            return y;
        }

        int currentCharge = SandevistanStateUtil.getCharge(player);
        boolean active = SandevistanStateUtil.isSandevistanActive(player);
        // Overdrive: still active with the charge fully drained
        boolean overdrive = active && currentCharge <= 0;
        // Only feeds the low-HP note in buildStatusText; it does not change colors or the bar.
        boolean overdriveReady = player.getHealth() > OVERDRIVE_HEALTH_TRIGGER;
        // Charge is on a 0..10000 scale, so 2500 gives a quarter bar; overdrive forces a full bar,
        // shown in the red palette.
        float fraction = overdrive
                ? 1.0F
                : currentCharge / 10000.0F;

        SandevistanDescriptor descriptor = SandevistanStateUtil.findOwnedDescriptorForHud(player);
        String statusText;
        // Without an owned descriptor there are no tiers or costs to query, so a simpler
        // percentage text is used.
        if (descriptor == null) {
            statusText = buildFallbackStatusText(currentCharge, active, overdrive);
        } else {
            // The same 10000 full-charge scale is passed to every descriptor query here and in
            // buildStatusText.
            int activationCost = descriptor.activationCost(10000);
            int durationTier = SandevistanStateUtil.resolveDurationTier(player, descriptor);
            int cooldownTier = SandevistanStateUtil.resolveCooldownTier(player, descriptor);
            statusText = buildStatusText(
                    descriptor,
                    currentCharge,
                    activationCost,
                    durationTier,
                    cooldownTier,
                    active,
                    overdrive,
                    overdriveReady
            );
        }

        renderChargeHud(graphics, x, y, fraction, statusText, overdrive);
        return y + BAR_HEIGHT + Minecraft.getInstance().font.lineHeight + HUD_STACK_SPACING;
    }

    private static void renderChargeHud(GuiGraphics graphics, int x, int y, float fraction, String statusText, boolean overdrive) {
        Minecraft minecraft = Minecraft.getInstance();
        // The fill sits inside a one-pixel inset, so 136 - 2 = 134 pixels are available.
        int innerWidth = Math.max(0, BAR_WIDTH - 2);
        // Rounding up means a fraction of 0.001 still yields ceil(0.134) = 1 pixel.
        int fillWidth = fraction >= 1.0F
                ? innerWidth
                : Mth.ceil(innerWidth * Mth.clamp(fraction, 0.0F, 1.0F));
        // Guarantees that any positive charge stays visible as at least one pixel of fill.
        if (fraction > 0.0F && fillWidth <= 0) {
            fillWidth = 1;
        }

        int backgroundColor = overdrive ? OVERDRIVE_BACKGROUND_COLOR : BACKGROUND_COLOR;
        int fillColor = overdrive ? OVERDRIVE_FILL_COLOR : FILL_COLOR;
        int accentColor = overdrive ? OVERDRIVE_ACCENT_COLOR : ACCENT_COLOR;
        int textColor = overdrive ? OVERDRIVE_TEXT_COLOR : TEXT_COLOR;

        // The label sits one line height plus 3 pixels above the bar, clamped to y = 2 so it stays
        // on screen when the bar is near the top.
        int labelY = Math.max(2, y - minecraft.font.lineHeight - 3);
        // The shadow is drawn first, offset by one pixel, so the colored text lands on top of it.
        graphics.drawString(minecraft.font, statusText, x + 1, labelY + 1, HUD_TEXT_SHADOW, false);
        graphics.drawString(minecraft.font, statusText, x, labelY, textColor, false);

        // The border reaches 2 pixels past the bar on every side and is drawn before the
        // background, which covers its middle.
        graphics.fill(x - 2, y - 2, x + BAR_WIDTH + 2, y + BAR_HEIGHT + 2, BORDER_COLOR);
        graphics.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, backgroundColor);

        if (fillWidth > 0) {
            graphics.fill(x + 1, y + 1, x + 1 + fillWidth, y + BAR_HEIGHT - 1, fillColor);
        }

        // A one-pixel accent strip across the top of the inner area, drawn last so it lies over
        // the fill.
        graphics.fill(x + 1, y + 1, x + 1 + innerWidth, y + 2, accentColor);
    }

    private static String buildStatusText(
            SandevistanDescriptor descriptor,
            int currentCharge,
            int activationCost,
            int durationTier,
            int cooldownTier,
            boolean active,
            boolean overdrive,
            boolean overdriveReady
    ) {
        // Produces text such as "Slow 50% | Charge 6s | ETA 3s"; the slow percentage always leads.
        StringBuilder builder = new StringBuilder("Slow ")
                .append(descriptor.slowPercent())
                .append("% | ");

        if (active) {
            if (overdrive) {
                builder.append("OVERUSE | HP DRAIN");
            } else {
                builder.append("Active ")
                        .append(formatHudSeconds(descriptor.activeSecondsRemaining(currentCharge, durationTier, 10000)));
            }
            // Returning here means the ETA and low-HP notes only appear while inactive.
            return builder.toString();
        }

        builder.append("Charge ")
                .append(formatHudSeconds(descriptor.usableSecondsFromCharge(currentCharge, durationTier, 10000)));

        // ETA and the low-HP lock are shown only while charge is below the cost of one activation.
        if (currentCharge < activationCost) {
            builder.append(" | ")
                    .append("ETA ")
                    .append(formatHudSeconds(descriptor.secondsUntilActivation(currentCharge, cooldownTier, 10000)));
            if (!overdriveReady) {
                builder.append(" | ")
                        .append("OVERUSE LOCK LOW HP");
            }
        }

        return builder.toString();
    }

    private static String buildFallbackStatusText(int currentCharge, boolean active, boolean overdrive) {
        if (active) {
            return overdrive ? "OVERUSE | HP DRAIN" : "SANDEVISTAN ACTIVE";
        }
        // The percentage rounds up, so a charge of 2501 shows ceil(25.01) = 26%.
        int chargePercent = (int) Math.ceil((currentCharge * 100.0D) / 10000.0D);
        return "Sandevistan | Charge " + chargePercent + "%";
    }

    /**
     * Duration and cooldown values are read at the player's unlocked tiers, each with its own
     * decimals and suffix.
     */
    private static Component buildSummaryLine(LocalPlayer player, SandevistanDescriptor descriptor) {
        int durationTier = SandevistanStateUtil.resolveDurationTier(player, descriptor);
        int cooldownTier = SandevistanStateUtil.resolveCooldownTier(player, descriptor);
        String line = "SLOW "
                + descriptor.slowPercent()
                + "% | DUR "
                + SandevistanDescriptor.formatValue(descriptor.duration().valueAt(durationTier), descriptor.duration().decimals())
                + descriptor.duration().suffix()
                + " | CD "
                + SandevistanDescriptor.formatValue(descriptor.cooldown().valueAt(cooldownTier), descriptor.cooldown().decimals())
                + descriptor.cooldown().suffix();
        return CyberwareTooltipStyles.attribute(line);
    }

    private static List<Component> buildStatLines(LocalPlayer player, SandevistanDescriptor descriptor) {
        List<Component> lines = new ArrayList<>();
        if (descriptor.stats().isEmpty()) {
            return lines;
        }

        // Each stat is resolved at the player's current upgrades before being paired into lines.
        List<String> formatted = new ArrayList<>();
        for (SandevistanDescriptor.StatTrack stat : descriptor.stats()) {
            double value = SandevistanStateUtil.resolveStatValue(player, descriptor, stat);
            formatted.add(stat.label()
                    + ": "
                    + SandevistanDescriptor.formatValue(value, stat.decimals())
                    + stat.suffix());
        }

        // Two stats per tooltip line
        for (int i = 0; i < formatted.size(); i += 2) {
            String line = formatted.get(i);
            // With an odd count the last entry stands alone, so five stats give three lines.
            if (i + 1 < formatted.size()) {
                line = line + " | " + formatted.get(i + 1);
            }
            lines.add(CyberwareTooltipStyles.attribute(line));
        }
        return lines;
    }

    private static List<Component> buildDynamicSpecialBranchLines(LocalPlayer player, SandevistanDescriptor descriptor) {
        List<Component> lines = new ArrayList<>();
        for (SandevistanDescriptor.SpecialBranch branch : descriptor.specialBranches()) {
            int tier = SandevistanStateUtil.resolveSpecialBranchTier(player, descriptor, branch);
            double value = branch.resolvedValue(tier);
            // Branches whose resolved value at the current tier is zero or negative add nothing.
            if (value <= 0.0D) {
                continue;
            }

            String line = switch (branch.effectType()) {
                case "duration_extend" -> "On kill while active: extends duration by "
                        + SandevistanDescriptor.formatValue(value, 0)
                        + "%.";
                case "heal_percent_max_health" -> "On kill while active: restores "
                        + SandevistanDescriptor.formatValue(value, 0)
                        + "% max health.";
                // Effect types other than the two above produce no line.
                default -> null;
            };

            if (line != null) {
                lines.add(CyberwareTooltipStyles.description(line));
            }
        }
        return lines;
    }

    private static List<Component> buildSpecialLines(SandevistanDescriptor descriptor) {
        List<Component> lines = new ArrayList<>();
        for (String line : descriptor.specialLines()) {
            // Null and blank entries are dropped rather than shown as empty tooltip rows.
            if (line != null && !line.isBlank()) {
                lines.add(CyberwareTooltipStyles.description(line));
            }
        }
        return lines;
    }

    // Inserts right after the first tier/load line, otherwise at the end
    private static int findInsertIndex(List<Component> tooltip) {
        // Matching runs on the rendered string of each line, and the first hit wins.
        for (int i = 0; i < tooltip.size(); i++) {
            String text = tooltip.get(i).getString();
            if (text.contains("Tier:") || text.contains("Load:")) {
                return i + 1;
            }
        }
        return tooltip.size();
    }

    /**
     * Unlike renderStatusHud, this also requires a loaded level; it returns 0 whenever the bar
     * would not be drawn.
     */
    static int reservedHudHeight(LocalPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (player == null || minecraft.level == null
                || !FaceOverlayStateResolver.hasInstalledFaceCyberware(player)) {
            return 0;
        }
        if (!SandevistanStateUtil.hasInstalledSandevistanForHud(player)) {
            return 0;
        }
        return BAR_HEIGHT + minecraft.font.lineHeight + HUD_STACK_SPACING;
    }

    /**
     * Rounds up to whole seconds, so 2.1 shows "3s"; zero or negative values show "0s".
     */
    private static String formatHudSeconds(double seconds) {
        if (seconds <= 0.0D) {
            return "0s";
        }
        return (int) Math.ceil(seconds) + "s";
    }
}
