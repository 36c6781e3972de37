/*
 * Keeps one xyz translation per first-person render target; sync packets change these values and
 * renderers apply them to a PoseStack. applySync picks one target or all of them, runs SET, ADD,
 * RESET or RESET_ALL, and then logs every current offset. Non-finite inputs are stored as 0. Every
 * target starts at zero because the static block calls resetAll when the class loads.
 */
package com.zaldevia.client.animation.bedrock;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.network.FirstPersonAnimationDebugSyncPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public final class FirstPersonAnimationDebugState {

    public enum Target {
        ARMS("arms"),
        GEO("geo"),
        CYBERWARE("cyberware");

        private final String id;

        Target(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Matching happens after trimming and lower-casing, so " GEO " gives GEO; null or unknown
         * text gives null.
         */
        public static Target byId(String raw) {
            if (raw == null) {
                return null;
            }

            String normalized = raw.trim().toLowerCase(Locale.ROOT);
            for (Target target : values()) {
                if (target.id.equals(normalized)) {
                    return target;
                }
            }
            return null;
        }
    }

    public record Offset(double x, double y, double z) {
        /**
         * Records are immutable, so this single instance can be stored for every target.
         */
        private static final Offset ZERO = new Offset(0.0D, 0.0D, 0.0D);

        private Offset add(double addX, double addY, double addZ) {
            return new Offset(x + addX, y + addY, z + addZ);
        }

        private boolean isZero() {
            return x == 0.0D && y == 0.0D && z == 0.0D;
        }

        private String format() {
            return String.format(Locale.ROOT, "%.3f %.3f %.3f", x, y, z);
        }
    }

    private static final Map<Target, Offset> OFFSETS = new EnumMap<>(Target.class);

    static {
        resetAll();
    }

    private FirstPersonAnimationDebugState() {
    }

    public static void applySync(FirstPersonAnimationDebugSyncPacket packet) {
        if (packet == null) {
            return;
        }

        Target target = Target.byId(packet.target());
        // An unknown or missing target name widens the operation to every target, as does
        // targetsAll. For example, target "foo" with SET 1 0 0 sets all three offsets.
        boolean allTargets = target == null || packet.targetsAll();
        switch (packet.operation()) {
            case SET -> applyToSelected(allTargets, target, selected -> set(selected, packet.x(), packet.y(), packet.z()));
            case ADD -> applyToSelected(allTargets, target, selected -> add(selected, packet.x(), packet.y(), packet.z()));
            case RESET -> applyToSelected(allTargets, target, FirstPersonAnimationDebugState::reset);
            case RESET_ALL -> resetAll();
            // An operation not listed here changes nothing, but the log line below is still
            // written.
            default -> {
            }
        }

        ZaldeviaMod.LOGGER.info("[Zaldevia] First-person animation debug offsets: {}", describe());
    }

    public static void applyPoseStackOffset(Target target, PoseStack poseStack) {
        if (target == null || poseStack == null) {
            return;
        }

        Offset offset = get(target);
        if (!offset.isZero()) {
            poseStack.m_85837_(offset.x(), offset.y(), offset.z());
        }
    }

    public static Offset get(Target target) {
        // Never returns null: a target with no entry yields Offset.ZERO.
        return OFFSETS.getOrDefault(target, Offset.ZERO);
    }

    public static void set(Target target, double x, double y, double z) {
        if (target != null) {
            OFFSETS.put(target, new Offset(sanitize(x), sanitize(y), sanitize(z)));
        }
    }

    public static void add(Target target, double x, double y, double z) {
        if (target != null) {
            // ADD builds on the stored value: with 0.5 stored, adding 0.25 stores 0.75. A NaN or
            // infinite component adds 0.
            OFFSETS.put(target, get(target).add(sanitize(x), sanitize(y), sanitize(z)));
        }
    }

    public static void reset(Target target) {
        if (target != null) {
            OFFSETS.put(target, Offset.ZERO);
        }
    }

    public static void resetAll() {
        for (Target target : Target.values()) {
            OFFSETS.put(target, Offset.ZERO);
        }
    }

    /**
     * Produces text such as "arms=0.000 0.000 0.000, geo=0.100 0.000 0.000, cyberware=0.000 0.000
     * 0.000" in enum order; Locale.ROOT keeps the decimal separator a dot.
     */
    public static String describe() {
        StringBuilder builder = new StringBuilder();
        for (Target target : Target.values()) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(target.id()).append("=").append(get(target).format());
        }
        return builder.toString();
    }

    /**
     * Coming from applySync, allTargets is false only when the target resolved, so the single call
     * below always gets a real target.
     */
    private static void applyToSelected(boolean allTargets, Target target, TargetConsumer consumer) {
        if (consumer == null) {
            return;
        }
        if (allTargets) {
            for (Target selected : Target.values()) {
                consumer.accept(selected);
            }
            return;
        }

        consumer.accept(target);
    }

    /**
     * Replacing NaN and infinities with 0 stops one bad packet value from corrupting an offset
     * that later ADD operations build on.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    @FunctionalInterface
    private interface TargetConsumer {
        void accept(Target target);
    }
}
