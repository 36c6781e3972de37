/*
 * Animation targets, each with a camel-case string id.
 */
package com.zaldevia.animation;

import java.util.Locale;

public enum AnimationTarget {
    ARMOR_LEFT_ARM("armorLeftArm"),
    ARMOR_RIGHT_ARM("armorRightArm"),
    ENTITY("entity"),
    ITEM("item");

    private final String id;

    private AnimationTarget(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    /**
     * Trims and lower-cases the input, then compares it with each lower-cased id, so "
     * ArmorRightArm " maps to ARMOR_RIGHT_ARM. Null, blank or unrecognised input falls back to
     * ENTITY.
     */
    public static AnimationTarget byId(String id) {
        if (id == null || id.isBlank()) {
            return ENTITY;
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (AnimationTarget target : values()) {
            if (target.id.toLowerCase(Locale.ROOT).equals(normalized)) {
                return target;
            }
        }
        return ENTITY;
    }
}
