/*
 * Decides which slots of the cyberware power's Palladium ability bar to show for the local player,
 * and works out the height and vertical placement of the compacted bar. visibleAbilities filters
 * the slot array: abilityId reads each ability's id by reflection, then isCyberwareAbilityVisible
 * maps that id to an activation slot and checks installed cyberware data, suppressor state or a
 * positive icon score. The reflected handles and two status flags are static state, resolved on
 * first use and reused afterwards. The layout helpers turn the visible count into pixel heights
 * and offsets.
 */
package com.zaldevia.client;

import com.zaldevia.util.CyberwareDataUtil;
import com.zaldevia.util.PlayerScoreHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Maps Cyberware ability keys (e.g. cyberware_os) to on-screen slots, mirroring Palladium
 * AbilityBar {@code visible_requirements} (installed item + icon score).
 */
public final class CyberwareAbilityBarLayout {

    /**
     * With these values DEFAULT_BAR_HEIGHT is 5 * 22 + 2 = 112 pixels.
     */
    public static final int MAX_SLOTS = 5;
    public static final int SLOT_STEP = 22;
    public static final int SLOT_AREA_PADDING = 2;
    /** Fallback bar height when no slots are visible. */
    public static final int DEFAULT_BAR_HEIGHT = SLOT_STEP * MAX_SLOTS + SLOT_AREA_PADDING;

    /**
     * isCyberwareList accepts a list only when its power carries this id.
     */
    private static final ResourceLocation CYBERWARE_POWER_ID = ResourceLocation.fromNamespaceAndPath(
            "project_zaldevia",
            "cyberware");

    /**
     * Filled by ensurePalladiumReflection; each may stay null when lookup fails, and abilityId
     * then falls back to abilityInstanceIdField.
     */
    @Nullable
    private static Method abilityInstanceGetReference;
    @Nullable
    private static Method abilityReferenceGetAbilityId;
    @Nullable
    private static Field abilityInstanceIdField;
    /**
     * Once resolution has run, one of these is set and later calls return at once; if
     * Class.forName fails, failed stays set for good.
     */
    private static boolean palladiumReflectionReady;
    private static boolean palladiumReflectionFailed;

    private CyberwareAbilityBarLayout() {}

    public static boolean isCyberwareList(@Nullable AbilityBarRenderer.AbilityList list) {
        return list != null && list.getPower() != null && CYBERWARE_POWER_ID.equals(list.getPower().getId());
    }

    /**
     * Returns abilities that pass Cyberware slot requirements, preserving Palladium slot indices.
     */
    public static List<VisibleAbility> visibleAbilities(@Nullable AbilityBarRenderer.AbilityList list, @Nullable AbilityInstance[] abilities) {
        List<VisibleAbility> visible = new ArrayList<>();
        // A null array or a non-cyberware list yields an empty list, so no slots are shown.
        if (abilities == null || !isCyberwareList(list)) {
            return visible;
        }

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return visible;
        }

        // The original slot index is kept so callers can map a visible entry back to its Palladium
        // position after hidden slots are skipped.
        for (int slot = 0; slot < abilities.length; slot++) {
            AbilityInstance ability = abilities[slot];
            if (ability != null && isCyberwareSlotInUse(player, ability)) {
                visible.add(new VisibleAbility(ability, slot));
            }
        }
        return visible;
    }

    public static int visibleSlotCount(@Nullable List<VisibleAbility> visible) {
        return visible == null ? 0 : visible.size();
    }

    /**
     * For example, 3 visible slots give 3 * 22 + 2 = 68; any count above 5 clamps to 112; zero or
     * a negative count gives 0.
     */
    public static int abilityBarHeightForSlots(int visibleSlotCount) {
        if (visibleSlotCount <= 0) {
            return 0;
        }
        return Math.min(visibleSlotCount, MAX_SLOTS) * SLOT_STEP + SLOT_AREA_PADDING;
    }

    /**
     * Vertical shift for a bottom-anchored bar: the space a compacted bar leaves below
     * {@link #DEFAULT_BAR_HEIGHT}, never negative.
     */
    public static int bottomAnchorShift(int visibleSlotCount) {
        // For example, 3 slots shift by 112 - 68 = 44; zero slots give 0, not 112.
        int barHeight = abilityBarHeightForSlots(visibleSlotCount);
        if (barHeight <= 0) {
            return 0;
        }
        return Math.max(0, DEFAULT_BAR_HEIGHT - barHeight);
    }

    /**
     * Compares the string form, so a null position becomes "null" and is not a top position.
     */
    public static boolean isTopPosition(Object position) {
        return String.valueOf(position).startsWith("TOP");
    }

    /**
     * Top positions start at y = 4; bottom anchors start at guiHeight - barHeight - 4
     * so partial cyberware rows stay on screen.
     */
    public static int compactedOriginY(String positionName, int guiHeight, int visibleSlotCount) {
        // A null name is treated as a top position.
        if (positionName == null || positionName.startsWith("TOP")) {
            return 4;
        }
        int barHeight = abilityBarHeightForSlots(visibleSlotCount);
        // For example, guiHeight 240 with 3 slots gives 240 - 68 - 4 = 168; with zero slots the
        // default 112 is used, giving 124.
        return guiHeight - (barHeight > 0 ? barHeight : DEFAULT_BAR_HEIGHT) - 4;
    }

    /**
     * Returns an empty string whenever the id can't be read; isCyberwareAbilityVisible treats a
     * blank key as hidden.
     */
    public static String abilityId(@Nullable AbilityInstance ability) {
        if (ability == null) {
            return "";
        }
        if (!ensurePalladiumReflection()) {
            return "";
        }
        // The reference route is tried first; if an invoke throws or yields null, control
        // continues to the public id field.
        if (abilityInstanceGetReference != null && abilityReferenceGetAbilityId != null) {
            try {
                Object reference = abilityInstanceGetReference.invoke(ability);
                if (reference != null) {
                    Object id = abilityReferenceGetAbilityId.invoke(reference);
                    if (id != null) {
                        return String.valueOf(id);
                    }
                }
            } catch (ReflectiveOperationException ignored) {
                // Fall through to direct field access.
            }
        }
        if (abilityInstanceIdField != null) {
            try {
                Object id = abilityInstanceIdField.get(ability);
                return id == null ? "" : String.valueOf(id);
            } catch (IllegalAccessException ignored) {
                // Fall through.
            }
        }
        return "";
    }

    private static boolean ensurePalladiumReflection() {
        if (palladiumReflectionReady) {
            return true;
        }
        if (palladiumReflectionFailed) {
            return false;
        }
        // Only a missing class marks failure; a missing method or field just nulls that route, and
        // reflection still counts as ready.
        try {
            Class<?> instanceClass = Class.forName("net.threetag.palladium.power.ability.AbilityInstance");
            Class<?> referenceClass = Class.forName("net.threetag.palladium.power.ability.AbilityReference");
            try {
                abilityInstanceGetReference = instanceClass.getMethod("getReference");
                abilityReferenceGetAbilityId = resolveAbilityIdAccessor(referenceClass);
            } catch (ReflectiveOperationException ignored) {
                abilityInstanceGetReference = null;
                abilityReferenceGetAbilityId = null;
            }
            try {
                abilityInstanceIdField = instanceClass.getField("id");
            } catch (ReflectiveOperationException ignored) {
                abilityInstanceIdField = null;
            }
        } catch (ReflectiveOperationException ex) {
            palladiumReflectionFailed = true;
            return false;
        }
        palladiumReflectionReady = true;
        return true;
    }

    @Nullable
    private static Method resolveAbilityIdAccessor(Class<?> referenceClass) {
        // Tries the record-style accessor before the getter; returns null if neither exists, which
        // turns off the reference route in abilityId.
        for (String name : List.of("abilityId", "getAbilityId")) {
            try {
                return referenceClass.getMethod(name);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Mirrors Palladium cyberware_* visible_requirements evaluation for a single slot.
     */
    public static boolean isCyberwareAbilityVisible(@Nullable LocalPlayer player, String slotKey) {
        if (player == null || slotKey == null || slotKey.isBlank()) {
            return false;
        }
        // Keys outside the five cyberware_* names map to a blank slot and are always shown.
        String activationSlot = activationSlotForAbility(slotKey);
        if (activationSlot.isBlank()) {
            return true;
        }
        // The extra slot depends only on suppressor client state, not on installed data or score.
        if ("extra".equals(activationSlot)) {
            return SuppressorHudClientState.hasInstalledSuppressor();
        }

        // An item installed in the player's persistent cyberware tag shows the slot; otherwise
        // visibility needs a positive score on the slot's icon objective.
        CompoundTag root = CyberwareDataUtil.getCyberwareTag(player.getPersistentData());
        String installed = CyberwareDataUtil.getInstalledItemByActivationSlot(root, activationSlot);
        if (installed != null && !installed.isBlank()) {
            return true;
        }

        String iconObjective = iconObjectiveForSlot(activationSlot);
        return !iconObjective.isBlank() && PlayerScoreHelper.hasPositiveScore(player, iconObjective);
    }

    private static boolean isCyberwareSlotInUse(LocalPlayer player, AbilityInstance ability) {
        return isCyberwareAbilityVisible(player, abilityId(ability));
    }

    private static String activationSlotForAbility(String abilityKey) {
        return switch (abilityKey) {
            case "cyberware_os" -> "os";
            case "cyberware_arms" -> "arms";
            case "cyberware_face" -> "face";
            case "cyberware_circulatory" -> "circulatory";
            case "cyberware_extra" -> "extra";
            default -> "";
        };
    }

    /**
     * The circulatory slot maps to the shortened objective suffix "circ"; any unknown slot gives a
     * blank name, which hides the slot.
     */
    private static String iconObjectiveForSlot(String activationSlot) {
        return switch (activationSlot) {
            case "os" -> "er_cw_icon_os";
            case "arms" -> "er_cw_icon_arms";
            case "face" -> "er_cw_icon_face";
            case "circulatory" -> "er_cw_icon_circ";
            case "extra" -> "er_cw_icon_extra";
            default -> "";
        };
    }

    /**
     * originalIndex is the position in the array passed to visibleAbilities, not the position in
     * the filtered list.
     */
    public record VisibleAbility(AbilityInstance ability, int originalIndex) {
    }
}
