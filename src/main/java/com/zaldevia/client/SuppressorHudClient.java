/*
 * Draws the remaining suppressor dose count over the Palladium ability bar while
 * SuppressorHudClientState reports an installed suppressor. Two render hooks share one path. It
 * reads the bar position from Palladium's client config, then fetches the selected ability list
 * through reflection that is looked up once and cached in static fields. It draws only when that
 * list is not simple, belongs to the project_zaldevia:cyberware power, and shows cyberware_extra
 * among its visible abilities. Slot coordinates follow the bar's layout: left or right edge, top
 * or bottom, with the bottom height taken from CyberwareAbilityBarLayout for the visible slot
 * count.
 */
package com.zaldevia.client;

import com.zaldevia.registry.CyberpunkEffects;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.PalladiumConfig;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuppressorHudClient {
    /**
     * Compared with equals against whatever the power's getId returns, so it only matches when
     * that result is a ResourceLocation with this namespace and path.
     */
    private static final ResourceLocation CYBERWARE_POWER_ID = ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberware");
    private static final int EXTRA_SLOT_INDEX = 4;
    /**
     * Used only to place the bar's origin on the right edge.
     */
    private static final int ABILITY_BAR_WIDTH = 24;
    private static final int SLOT_OFFSET_X = 3;
    private static final int SLOT_OFFSET_Y = 3;
    /**
     * Vertical distance between slots. Slot n starts at originY + SLOT_OFFSET_Y + n * 22.
     */
    private static final int SLOT_STEP = 22;
    private static final int COUNTER_SLOT_INDEX = 3;
    private static final int SLOT_PIXEL_SIZE = 16;
    private static final int COUNTER_PADDING_X = 1;
    private static final int COUNTER_OFFSET_X = 4;
    private static final int COUNTER_OFFSET_Y = 3;

    /**
     * Matched exactly against the string that resolveAbilityId returns.
     */
    private static final String EXTRA_POINTER_ABILITY_ID = "cyberware_extra";
    /**
     * These reflective handles stay null until ensurePalladiumReflection succeeds. Every user
     * calls that method first, except resolveAbilityId, which null-checks the handles itself.
     */
    private static Method abilityBarGetSelectedList;
    private static Field abilityListSimpleField;
    private static Method abilityListGetPower;
    private static Method abilityListGetDisplayedAbilities;
    private static Method powerGetId;
    /**
     * The next three are optional. Each may stay null after a successful lookup, and
     * resolveAbilityId then falls back or returns an empty string.
     */
    private static Method abilityInstanceGetReference;
    private static Method abilityReferenceGetAbilityId;
    private static Field abilityInstanceIdField;
    /**
     * Together these flags allow at most one lookup attempt. After a failure the overlay stays off
     * for the rest of the run.
     */
    private static boolean palladiumReflectionReady;
    private static boolean palladiumReflectionFailed;

    private SuppressorHudClient() {
    }

    /**
     * Proceeds only when f_91080_ is null, while onScreenRenderPost proceeds only when it is
     * non-null. The opposite checks keep both handlers from drawing for the same state.
     */
    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            return;
        }
        // Checked before any reflective work, so players without a suppressor never reach the
        // Palladium lookups.
        if (!SuppressorHudClientState.hasInstalledSuppressor()) {
            return;
        }

        renderSuppressorOverlay(event.getGuiGraphics(), mc, player, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
    }

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || mc.f_91080_ == null) {
            return;
        }
        // Among non-null f_91080_ values, only those that FaceCyberwareClient permits get the
        // overlay.
        if (!FaceCyberwareClient.isHudOverlayScreenAllowed(mc.f_91080_)) {
            return;
        }
        if (!SuppressorHudClientState.hasInstalledSuppressor()) {
            return;
        }

        renderSuppressorOverlay(event.getGuiGraphics(), mc, player, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
    }

    /**
     * Each gate returns silently. The counter is drawn only when the bar is not hidden, the list
     * is a non-simple cyberware list, and cyberware_extra has a visible index.
     */
    private static void renderSuppressorOverlay(GuiGraphics graphics,
                                                Minecraft mc,
                                                LocalPlayer player,
                                                int guiWidth,
                                                int guiHeight) {
        String positionName = resolveAbilityBarPositionName(mc);
        if (positionName == null || "HIDDEN".equals(positionName)) {
            return;
        }

        Object selected = getSelectedAbilityList();
        if (selected == null || isSimpleList(selected)) {
            return;
        }

        // A negative index means cyberware_extra is absent or not visible in this list.
        int extraAbilityIndex = resolveExtraAbilityIndex(selected, player);
        if (!isCyberwareList(selected) || extraAbilityIndex < 0) {
            return;
        }

        renderDoseCounter(graphics, mc, player, positionName, guiWidth, guiHeight, selected, extraAbilityIndex);
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        SuppressorHudClientState.clear();
    }

    /**
     * Returns null to mean "do not draw".
     */
    private static @Nullable String resolveAbilityBarPositionName(Minecraft mc) {
        Object rawPosition = PalladiumConfig.Client.ABILITY_BAR_POSITION.get();
        if (rawPosition == null) {
            return null;
        }

        String positionName = String.valueOf(rawPosition);
        // Top positions are hidden while mc.f_91066_.f_92062_ is true.
        if (("TOP_LEFT".equals(positionName) || "TOP_RIGHT".equals(positionName)) && mc.f_91066_.f_92062_) {
            return null;
        }
        // While f_91080_ is a ChatScreen, bottom positions move to the matching top, so
        // BOTTOM_RIGHT yields TOP_RIGHT and an origin Y of 4. Any other name passes through
        // unchanged.
        if (mc.f_91080_ instanceof ChatScreen) {
            if ("BOTTOM_LEFT".equals(positionName)) {
                return "TOP_LEFT";
            }
            if ("BOTTOM_RIGHT".equals(positionName)) {
                return "TOP_RIGHT";
            }
        }
        return positionName;
    }

    private static @Nullable Object getSelectedAbilityList() {
        if (!ensurePalladiumReflection()) {
            return null;
        }
        try {
            // getSelectedList is invoked as a static method. Exceptions thrown inside it arrive as
            // InvocationTargetException and also produce null.
            return abilityBarGetSelectedList.invoke(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static boolean isSimpleList(Object abilityList) {
        if (!ensurePalladiumReflection()) {
            // Reflection failure counts as a simple list, which keeps the overlay hidden.
            return true;
        }
        try {
            return abilityListSimpleField.getBoolean(abilityList);
        } catch (IllegalAccessException ignored) {
            return true;
        }
    }

    private static boolean isCyberwareList(Object abilityList) {
        if (!ensurePalladiumReflection()) {
            return false;
        }
        try {
            Object power = abilityListGetPower.invoke(abilityList);
            if (power == null) {
                return false;
            }
            Object id = powerGetId.invoke(power);
            return CYBERWARE_POWER_ID.equals(id);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static int resolveExtraAbilityIndex(Object abilityList, LocalPlayer player) {
        if (!ensurePalladiumReflection()) {
            return -1;
        }
        try {
            Object rawAbilities = abilityListGetDisplayedAbilities.invoke(abilityList);
            if (!(rawAbilities instanceof Object[] abilities)) {
                return -1;
            }

            // Counts only non-null abilities that CyberwareAbilityBarLayout reports as visible.
            // For example, with [visible a, null, hidden b, cyberware_extra] the result is 1.
            int displayIndex = 0;
            for (int index = 0; index < abilities.length; index++) {
                Object ability = abilities[index];
                if (ability == null) {
                    continue;
                }
                String abilityId = resolveAbilityId(ability);
                if (!CyberwareAbilityBarLayout.isCyberwareAbilityVisible(player, abilityId)) {
                    continue;
                }
                if (EXTRA_POINTER_ABILITY_ID.equals(abilityId)) {
                    return displayIndex;
                }
                displayIndex++;
            }
            return -1;
        } catch (ReflectiveOperationException ignored) {
            return -1;
        }
    }

    /**
     * The required classes and members are looked up first, and any miss marks the whole lookup as
     * failed. Optional members are then looked up in their own try blocks, so their absence does
     * not disable the overlay.
     */
    private static boolean ensurePalladiumReflection() {
        if (palladiumReflectionReady) {
            return true;
        }
        if (palladiumReflectionFailed) {
            return false;
        }

        try {
            Class<?> rendererClass = Class.forName("net.threetag.palladium.client.screen.AbilityBarRenderer");
            Class<?> abilityListClass = Class.forName("net.threetag.palladium.client.screen.AbilityBarRenderer$AbilityList");
            Class<?> powerClass = Class.forName("net.threetag.palladium.power.Power");
            Class<?> abilityInstanceClass = Class.forName("net.threetag.palladium.power.ability.AbilityInstance");
            Class<?> abilityReferenceClass = Class.forName("net.threetag.palladium.power.ability.AbilityReference");

            abilityBarGetSelectedList = rendererClass.getMethod("getSelectedList");
            abilityListSimpleField = abilityListClass.getField("simple");
            abilityListGetPower = abilityListClass.getMethod("getPower");
            abilityListGetDisplayedAbilities = abilityListClass.getMethod("getDisplayedAbilities");
            powerGetId = powerClass.getMethod("getId");

            try {
                abilityInstanceGetReference = abilityInstanceClass.getMethod("getReference");
                abilityReferenceGetAbilityId = abilityReferenceClass.getMethod("abilityId");
            } catch (ReflectiveOperationException ignored) {
                abilityInstanceGetReference = null;
                abilityReferenceGetAbilityId = null;
            }

            try {
                abilityInstanceIdField = abilityInstanceClass.getField("id");
            } catch (ReflectiveOperationException ignored) {
                abilityInstanceIdField = null;
            }

            palladiumReflectionReady = true;
            return true;
        } catch (ReflectiveOperationException ex) {
            // Set even if some handles were already assigned. The ready flag stays false, so
            // callers never use a partial set.
            palladiumReflectionFailed = true;
            return false;
        }
    }

    private static void renderDoseCounter(GuiGraphics graphics,
                                          Minecraft mc,
                                          LocalPlayer player,
                                          String positionName,
                                          int guiWidth,
                                          int guiHeight,
                                          Object abilityList,
                                          int extraAbilityIndex) {
        String text = Integer.toString(SuppressorHudClientState.remainingDoses());
        // The text colour depends on whether m_21023_ reports CyberpunkEffects.INMUNOSUPRESION on
        // the player.
        int textColor = player.m_21023_(CyberpunkEffects.INMUNOSUPRESION.get()) ? 0xFFB9FFD6 : 0xFFF3E9DA;
        int shadowColor = 0xB0101010;

        float scale = 0.75F;
        int originX = resolveAbilityBarOriginX(positionName, guiWidth);
        int originY = resolveAbilityBarOriginY(positionName, guiHeight, resolveVisibleSlotCount(abilityList, player));
        // The counter sits on the slot one above cyberware_extra's visible position, or on the
        // first slot when that position is 0. At TOP_LEFT with index 2, the slot index is 1, and
        // slotY = 4 + 3 + 22 + 3 = 32.
        int counterSlotIndex = Math.max(0, extraAbilityIndex - 1);
        int slotX = originX + SLOT_OFFSET_X + COUNTER_OFFSET_X;
        int slotY = originY + SLOT_OFFSET_Y + (counterSlotIndex * SLOT_STEP) + COUNTER_OFFSET_Y;

        // Lifts the text to the slot's lower edge. With f_92710_ of 9, the scaled height is
        // round(6.75) = 7, so drawY = 16 - 7 = 9. The floor of 1 and the clamp at 0 keep odd font
        // heights in range.
        int scaledTextHeight = Math.max(1, Math.round(mc.f_91062_.f_92710_ * scale));
        int drawX = COUNTER_PADDING_X;
        int drawY = Math.max(0, SLOT_PIXEL_SIZE - scaledTextHeight);

        // The calls taking slotX, slotY and scale set up the text's placement and size, so drawX
        // and drawY count from the slot corner in scaled units. The last pose call must stay
        // paired with this first one.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(slotX, slotY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);

        // The shadow copy is drawn one unit down and right before the main text, so the text lands
        // on top of it.
        graphics.m_280056_(mc.f_91062_, text, drawX + 1, drawY + 1, shadowColor, false);
        graphics.m_280056_(mc.f_91062_, text, drawX, drawY, textColor, false);

        graphics.m_280168_().m_85849_();
    }

    private static int resolveAbilityBarOriginX(String positionName, int guiWidth) {
        return switch (positionName) {
            // With a guiWidth of 480, a right-side bar starts at 480 - 24 - 4 = 452. Any other
            // name, including unknown ones, falls to the left edge.
            case "TOP_RIGHT", "BOTTOM_RIGHT" -> guiWidth - ABILITY_BAR_WIDTH - 4;
            default -> 4;
        };
    }

    private static int resolveAbilityBarOriginY(String positionName, int guiHeight, int slotCount) {
        return switch (positionName) {
            case "TOP_LEFT", "TOP_RIGHT" -> 4;
            // Any non-top name is treated as bottom-anchored. The bar height comes from
            // CyberwareAbilityBarLayout for the visible slot count.
            default -> guiHeight - CyberwareAbilityBarLayout.abilityBarHeightForSlots(slotCount) - 4;
        };
    }

    private static int resolveVisibleSlotCount(Object abilityList, LocalPlayer player) {
        if (!ensurePalladiumReflection()) {
            return 5;
        }
        try {
            Object rawAbilities = abilityListGetDisplayedAbilities.invoke(abilityList);
            if (!(rawAbilities instanceof Object[] abilities)) {
                return 5;
            }
            int count = 0;
            for (Object ability : abilities) {
                if (ability == null) {
                    continue;
                }
                if (CyberwareAbilityBarLayout.isCyberwareAbilityVisible(player, resolveAbilityId(ability))) {
                    count++;
                }
            }
            // Falls back to 5 when nothing is visible or the lookup fails, so the bottom origin
            // still gets a height.
            return count <= 0 ? 5 : count;
        } catch (ReflectiveOperationException ignored) {
            return 5;
        }
    }

    private static String resolveAbilityId(Object abilityInstance) {
        // Prefers the reference's abilityId and falls back to the instance's id field. When
        // neither yields a value, it returns an empty string.
        if (abilityInstanceGetReference != null && abilityReferenceGetAbilityId != null) {
            try {
                Object reference = abilityInstanceGetReference.invoke(abilityInstance);
                if (reference != null) {
                    Object abilityId = abilityReferenceGetAbilityId.invoke(reference);
                    if (abilityId != null) {
                        return String.valueOf(abilityId);
                    }
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (abilityInstanceIdField != null) {
            try {
                Object abilityId = abilityInstanceIdField.get(abilityInstance);
                return abilityId == null ? "" : String.valueOf(abilityId);
            } catch (IllegalAccessException ignored) {
                return "";
            }
        }
        return "";
    }
}
