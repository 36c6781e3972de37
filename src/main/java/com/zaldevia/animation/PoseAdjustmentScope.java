/*
 * Chooses which camera views an arm pose adjustment applies to, and converts it to and from text
 * ids.
 */
package com.zaldevia.animation;

import java.util.Locale;

public enum PoseAdjustmentScope {
    FIRST_PERSON,
    THIRD_PERSON,
    BOTH;

    public boolean affectsFirstPerson() {
        return this == FIRST_PERSON || this == BOTH;
    }

    public boolean affectsThirdPerson() {
        return this == THIRD_PERSON || this == BOTH;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Lenient parse: input is trimmed and lower-cased, so " FP " gives FIRST_PERSON; null, blank
     * or unknown text falls back to BOTH instead of failing.
     */
    public static PoseAdjustmentScope byId(String id) {
        if (id == null || id.isBlank()) {
            return BOTH;
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "first_person", "firstperson", "1p", "fp" -> FIRST_PERSON;
            case "third_person", "thirdperson", "3p", "tp" -> THIRD_PERSON;
            case "both", "all" -> BOTH;
            default -> BOTH;
        };
    }
}
