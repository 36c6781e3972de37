/*
 * Maps an installed face profile to a pair of RGBA overlay colors, one for the normal state and
 * one for the active state. The pair is chosen by exact match on the profile's item id, and the
 * Kiroshi colors serve for null and for any unmatched id. In every pair each channel of the active
 * color is at least that of the normal one, and alpha rises by 45, e.g. 190 to 235.
 */
package com.zaldevia.face.overlay;

import com.zaldevia.face.FaceCyberwareProfiles;

public final class FaceOverlayPalette {
    /**
     * Channels are plain ints with no range check; the constants below keep them within 0 to 255.
     */
    public record OverlayColor(int red, int green, int blue, int alpha) {
    }

    public record OverlayColors(OverlayColor normal, OverlayColor active) {
    }

    private static final OverlayColors KIROSHI = new OverlayColors(
            new OverlayColor(0x3C, 0xDA, 0xEB, 190),
            new OverlayColor(0x80, 0xF4, 0xFF, 235));
    private static final OverlayColors CLAIRVOYANT = new OverlayColors(
            new OverlayColor(0xD2, 0x46, 0x46, 190),
            new OverlayColor(0xFF, 0x78, 0x78, 235));
    private static final OverlayColors DOOMSAYER = new OverlayColors(
            new OverlayColor(0xFF, 0x8C, 0x2A, 195),
            new OverlayColor(0xFF, 0xBE, 0x6E, 240));
    private static final OverlayColors STALKER = new OverlayColors(
            new OverlayColor(0x6E, 0xFF, 0x4E, 190),
            new OverlayColor(0xAA, 0xFF, 0x68, 235));
    private static final OverlayColors ORACLE = new OverlayColors(
            new OverlayColor(0x7E, 0x34, 0xD6, 195),
            new OverlayColor(0xC4, 0x84, 0xFF, 240));

    private FaceOverlayPalette() {
    }

    /**
     * A null profile yields the Kiroshi color, e.g. resolveColor(null, true) gives alpha 235.
     */
    public static OverlayColor resolveColor(FaceCyberwareProfiles.FaceProfile profile, boolean active) {
        OverlayColors colors = resolve(profile);
        return active ? colors.active() : colors.normal();
    }

    /**
     * Ids are compared with equals in order, so an id that differs only in case from one of the
     * four falls through to KIROSHI.
     */
    private static OverlayColors resolve(FaceCyberwareProfiles.FaceProfile profile) {
        if (profile == null) {
            return KIROSHI;
        }

        String itemId = profile.itemId();
        if ("project_zaldevia:clairvoyant".equals(itemId)) {
            return CLAIRVOYANT;
        }
        if ("project_zaldevia:doomsayer".equals(itemId)) {
            return DOOMSAYER;
        }
        if ("project_zaldevia:stalker".equals(itemId)) {
            return STALKER;
        }
        if ("project_zaldevia:the_oracle".equals(itemId)) {
            return ORACLE;
        }

        return KIROSHI;
    }
}
