/*
 * Arm-visibility modes parsed from loose text. forcesLeft and forcesRight read a mode as two
 * flags.
 */
package com.zaldevia.animation;

import java.util.Locale;

/**
 * Which arms are forced visible; AUTO forces neither.
 */
public enum ArmVisibilityMode {
    AUTO,
    LEFT,
    RIGHT,
    BOTH;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean forcesLeft() {
        return this == LEFT || this == BOTH;
    }

    public boolean forcesRight() {
        return this == RIGHT || this == BOTH;
    }

    /**
     * Accepts trimmed, lower-cased aliases: "R" gives RIGHT, and "2" or "all" gives BOTH. Null,
     * blank or unknown text gives AUTO. Every id() value parses back to its own mode.
     */
    public static ArmVisibilityMode byId(String id) {
        if (id == null || id.isBlank()) {
            return AUTO;
        }
        String n = id.trim().toLowerCase(Locale.ROOT);
        return switch (n) {
            case "auto", "default", "vanilla" -> AUTO;
            case "left", "l" -> LEFT;
            case "right", "r" -> RIGHT;
            case "both", "all", "two", "2" -> BOTH;
            default -> AUTO;
        };
    }
}
