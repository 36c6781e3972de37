/*
 * Defines a fixed catalogue of five face-implant profiles and three lookup tables over them,
 * filled as each profile constant is built during class initialization. Callers resolve a profile
 * from an item id string, an item stack, an implant score or a scan-mode score. Each path ends in
 * a map lookup that returns null when nothing matches. The profile record carries the per-implant
 * feature flags, detection ranges and zoom steps that other code reads.
 */
package com.zaldevia.face;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class FaceCyberwareProfiles {

    public static final String ITEM_BASIC_KIROSHI_OPTICS = "project_zaldevia:basic_kiroshi_optics";
    public static final String ITEM_CLAIRVOYANT = "project_zaldevia:clairvoyant";
    public static final String ITEM_DOOMSAYER = "project_zaldevia:doomsayer";
    public static final String ITEM_STALKER = "project_zaldevia:stalker";
    public static final String ITEM_THE_ORACLE = "project_zaldevia:the_oracle";

    /**
     * These maps must stay declared before the profile constants. Static fields initialize in
     * source order and register writes into them, so moving the maps below would make the first
     * register call hit a null map.
     */
    private static final Map<String, FaceProfile> BY_ITEM_ID = new HashMap<>();
    private static final Map<Integer, FaceProfile> BY_IMPLANT_SCORE = new HashMap<>();
    private static final Map<Integer, FaceProfile> BY_SCAN_MODE = new HashMap<>();

    /**
     * Scan-mode score 0 keeps this profile out of BY_SCAN_MODE, so it has no manual scan.
     */
    public static final FaceProfile BASIC_KIROSHI = register(new FaceProfile(
        ITEM_BASIC_KIROSHI_OPTICS,
        1,
        0,
        new int[] { 2, 4, 6 },
        true,
        false,
        false,
        false,
        false,
        0.0D,
        0.0D,
        0.0D
    ));

    public static final FaceProfile CLAIRVOYANT = register(new FaceProfile(
        ITEM_CLAIRVOYANT,
        2,
        1,
        new int[] { 2, 4, 6, 8 },
        true,
        true,
        false,
        false,
        true,
        19.5D,
        0.0D,
        0.0D
    ));

    public static final FaceProfile DOOMSAYER = register(new FaceProfile(
        ITEM_DOOMSAYER,
        3,
        2,
        new int[] { 2, 4, 6, 8 },
        true,
        false,
        true,
        false,
        false,
        0.0D,
        29.0D,
        0.0D
    ));

    public static final FaceProfile STALKER = register(new FaceProfile(
        ITEM_STALKER,
        4,
        3,
        new int[] { 2, 4, 6, 8 },
        true,
        false,
        false,
        true,
        true,
        0.0D,
        0.0D,
        53.0D
    ));

    public static final FaceProfile THE_ORACLE = register(new FaceProfile(
        ITEM_THE_ORACLE,
        5,
        4,
        new int[] { 2, 4, 6, 8, 10, 12 },
        true,
        true,
        true,
        true,
        true,
        19.5D,
        29.0D,
        19.5D
    ));

    private FaceCyberwareProfiles() {
    }

    public static FaceProfile findByItemId(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        return BY_ITEM_ID.get(itemId);
    }

    /**
     * Null stacks and stacks the first check rejects return null. Otherwise the item's registry
     * key is rendered as a string, in the same form as the ITEM_ constants, and matched through
     * findByItemId.
     */
    public static FaceProfile findByStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        return findByItemId(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
    }

    public static FaceProfile findByImplantScore(int implantScore) {
        return BY_IMPLANT_SCORE.get(implantScore);
    }

    public static FaceProfile findByScanMode(int scanMode) {
        return BY_SCAN_MODE.get(scanMode);
    }

    /**
     * Indexes a profile under its item id, its implant score and, when positive, its scan-mode
     * score. A repeated key replaces the earlier entry.
     */
    private static FaceProfile register(FaceProfile profile) {
        BY_ITEM_ID.put(profile.itemId(), profile);
        BY_IMPLANT_SCORE.put(profile.implantScore(), profile);
        if (profile.scanModeScore() > 0) {
            BY_SCAN_MODE.put(profile.scanModeScore(), profile);
        }
        return profile;
    }

    public record FaceProfile(
        String itemId,
        int implantScore,
        int scanModeScore,
        int[] zoomLevels,
        boolean visorHud,
        boolean detectsEnemies,
        boolean detectsHazards,
        boolean tracksTrails,
        boolean grantsNightVision,
        double enemyRange,
        double hazardRange,
        double trailRange
    ) {
        public boolean supportsManualScan() {
            return scanModeScore > 0;
        }

        /**
         * Only the four item ids whose profiles have a positive scanModeScore map to an ability
         * id; any other item id yields null.
         */
        @Nullable
        public String manualScanAbilityId() {
            return switch (itemId) {
                case ITEM_STALKER -> "stalker_scan";
                case ITEM_CLAIRVOYANT -> "clairvoyant_scan";
                case ITEM_DOOMSAYER -> "doomsayer_scan";
                case ITEM_THE_ORACLE -> "oracle_scan";
                default -> null;
            };
        }

        /**
         * Returns a new array the caller may change freely, whereas the zoomLevels() accessor
         * hands out the array shared by the constant.
         */
        public int[] copyZoomLevels() {
            return Arrays.copyOf(zoomLevels, zoomLevels.length);
        }
    }
}
