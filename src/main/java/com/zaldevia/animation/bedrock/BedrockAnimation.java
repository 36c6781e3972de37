package com.zaldevia.animation.bedrock;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Parsed Bedrock animation clip.
 *
 * <p>Keyframe times are kept in seconds, as in the file format.</p>
 */
public record BedrockAnimation(
        ResourceLocation id,
        double lengthSeconds,
        boolean loopExplicit,
        Map<String, BoneTrack> bones) {

    /**
     * A zero or negative length becomes 1 second, so a duration used as a divisor or loop period
     * is never zero.
     */
    public BedrockAnimation {
        bones = bones == null ? Map.of() : Map.copyOf(bones);
        lengthSeconds = lengthSeconds <= 0 ? 1.0 : lengthSeconds;
    }

    public record BoneTrack(
            Vector3Channel position,
            Vector3Channel rotation,
            Vector3Channel scale) {

        public BoneTrack {
            // Missing position and rotation default to zero and missing scale defaults to one, so
            // an absent channel leaves the bone unchanged.
            position = position == null ? Vector3Channel.ZERO : position;
            rotation = rotation == null ? Vector3Channel.ZERO : rotation;
            scale = scale == null ? Vector3Channel.ONE : scale;
        }
    }

    /**
     * Three-component channel. {@code constant} is used when {@code keyframes} is empty.
     */
    public record Vector3Channel(double[] constant, List<Keyframe> keyframes) {

        public static final Vector3Channel ZERO = new Vector3Channel(new double[] {0, 0, 0}, List.of());
        public static final Vector3Channel ONE = new Vector3Channel(new double[] {1, 1, 1}, List.of());

        public Vector3Channel {
            keyframes = keyframes == null ? List.of() : List.copyOf(keyframes);
            // A constant with fewer than three components becomes zeros, even for a scale channel.
            // Extra components beyond three are kept as given.
            if (constant == null || constant.length < 3) {
                constant = new double[] {0, 0, 0};
            }
        }

        public boolean isConstant() {
            return keyframes.isEmpty();
        }
    }

    /**
     * Single keyframe with pre/post XYZ values; {@code postOut} defaults to a copy of {@code preIn}.
     * {@code easing} carries an optional easing keyword with its arguments.
     */
    public record Keyframe(double time, double[] preIn, double[] postOut, String easing, double[] easingArgs) {

        public Keyframe(double time, double[] preIn, double[] postOut) {
            this(time, preIn, postOut, "", new double[0]);
        }

        public Keyframe {
            // preIn is fixed before postOut so that postOut's fallback copies an array that is
            // known to have three values.
            if (preIn == null || preIn.length < 3) {
                preIn = new double[] {0, 0, 0};
            }
            if (postOut == null || postOut.length < 3) {
                postOut = preIn.clone();
            }
            easing = easing == null ? "" : easing;
            // The easing arguments are cloned, but preIn and postOut keep the caller's arrays
            // unless they are replaced above.
            easingArgs = easingArgs == null ? new double[0] : easingArgs.clone();
        }
    }
}
