package com.zaldevia.animation.bedrock;

import com.zaldevia.animation.bedrock.BedrockAnimation.Keyframe;
import com.zaldevia.animation.bedrock.BedrockAnimation.Vector3Channel;

import java.util.List;
import java.util.Locale;

/**
 * Evaluates a Bedrock channel at a time in seconds. Between two keyframes the value moves from the
 * earlier one's post value to the later one's pre value, shaped by the later keyframe's easing.
 */
public final class BedrockAnimationSampler {
    /**
     * Default overshoot of the "back" family when the later keyframe gives no easing argument.
     */
    private static final double BACK_OVERSHOOT = 1.70158;

    private BedrockAnimationSampler() {}

    /**
     * Always writes out[0..2]: the constant without keyframes, the first pre value before the first
     * keyframe, the last post value from the last keyframe on, otherwise the eased value between.
     */
    public static void sample(Vector3Channel channel, double seconds, double[] out) {
        List<Keyframe> keyframes = channel.keyframes();
        if (keyframes.isEmpty()) {
            System.arraycopy(channel.constant(), 0, out, 0, 3);
            return;
        }
        // Assumes keyframes are sorted by ascending time. A keyframe at exactly `seconds` counts
        // as passed, so at the last keyframe's own time the last post value is returned.
        int next = 0;
        while (next < keyframes.size() && keyframes.get(next).time() <= seconds) next++;
        if (next == 0) {
            System.arraycopy(keyframes.get(0).preIn(), 0, out, 0, 3);
            return;
        }
        if (next == keyframes.size()) {
            System.arraycopy(keyframes.get(next - 1).postOut(), 0, out, 0, 3);
            return;
        }

        Keyframe from = keyframes.get(next - 1);
        Keyframe to = keyframes.get(next);
        // The later keyframe's time is strictly greater, so the span is never zero.
        double progress = (seconds - from.time()) / (to.time() - from.time());
        // Lower-cased so mixed-case names such as "easeInOutSine" match the lower-case names
        // tested below.
        String easing = to.easing().toLowerCase(Locale.ROOT);
        if (easing.equals("catmullrom")) {
            // The outer control points are the neighbouring keyframes, or the ends themselves at
            // the first and last span.
            double[] before = next >= 2 ? keyframes.get(next - 2).postOut() : from.postOut();
            double[] after = next + 1 < keyframes.size() ? keyframes.get(next + 1).preIn() : to.preIn();
            for (int i = 0; i < 3; i++) {
                out[i] = catmullRom(progress, before[i], from.postOut()[i], to.preIn()[i], after[i]);
            }
            return;
        }
        // Easing arguments come from the later keyframe, like the easing name.
        double eased = ease(easing, to.easingArgs(), progress);
        for (int i = 0; i < 3; i++) {
            out[i] = from.postOut()[i] + (to.preIn()[i] - from.postOut()[i]) * eased;
        }
    }

    /**
     * Names follow the easeIn/easeOut/easeInOut + family pattern (sine, quad, cubic, quart, quint,
     * expo, circ, back, elastic, bounce), plus linear and step; anything unknown is linear.
     */
    private static double ease(String easing, double[] args, double t) {
        if (easing.equals("step")) {
            // One step by default holds the earlier value until the next keyframe.
            int steps = args.length > 0 ? Math.max(1, (int) Math.round(args[0])) : 1;
            return Math.floor(t * steps) / steps;
        }
        // Must be tested before "easein", which is also a prefix of "easeinout". Otherwise
        // "easeinoutquad" would yield the family "outquad" and fall back to linear.
        if (easing.startsWith("easeinout")) {
            // 9 is the length of "easeinout", so "easeinoutquad" leaves "quad".
            String family = easing.substring(9);
            // Both halves meet at 0.5 when t = 0.5: the second half mirrors easeIn about the point
            // (0.5, 0.5).
            return t < 0.5 ? easeIn(family, args, 2 * t) / 2 : 1 - easeIn(family, args, 2 - 2 * t) / 2;
        }
        if (easing.startsWith("easeout")) {
            // easeOut is easeIn reflected through the centre. 7 is the length of "easeout".
            return 1 - easeIn(easing.substring(7), args, 1 - t);
        }
        if (easing.startsWith("easein")) {
            return easeIn(easing.substring(6), args, t);
        }
        return t;
    }

    private static double easeIn(String family, double[] args, double t) {
        return switch (family) {
            case "sine" -> 1 - Math.cos(t * Math.PI / 2);
            case "quad" -> t * t;
            case "cubic" -> t * t * t;
            case "quart" -> t * t * t * t;
            case "quint" -> t * t * t * t * t;
            // Special-cased because 2^(10*0 - 10) is not exactly 0.
            case "expo" -> t == 0 ? 0 : Math.pow(2, 10 * t - 10);
            case "circ" -> 1 - Math.sqrt(1 - t * t);
            case "back" -> {
                double c = args.length > 0 ? args[0] : BACK_OVERSHOOT;
                // For c > 0 the value dips below 0 early on, which is the overshoot before the
                // start. At t = 1 it is exactly 1.
                yield (c + 1) * t * t * t - c * t * t;
            }
            // Endpoints are returned as given so the oscillation starts at exactly 0 and ends at
            // exactly 1.
            case "elastic" -> t == 0 || t == 1 ? t
                    : -Math.pow(2, 10 * t - 10) * Math.sin((10 * t - 10.75) * (2 * Math.PI / 3));
            case "bounce" -> 1 - bounceOut(1 - t);
            default -> t;
        };
    }

    /**
     * Four parabola pieces with peaks shrinking toward 1. At t = 1 the last piece gives 7.5625 *
     * (0.125 / 2.75)^2 + 0.984375 = 1.
     */
    private static double bounceOut(double t) {
        double n = 7.5625;
        double d = 2.75;
        if (t < 1 / d) return n * t * t;
        // The assignment inside the expression runs before the following `* t`, so the shifted t
        // is squared.
        if (t < 2 / d) return n * (t -= 1.5 / d) * t + 0.75;
        if (t < 2.5 / d) return n * (t -= 2.25 / d) * t + 0.9375;
        return n * (t -= 2.625 / d) * t + 0.984375;
    }

    /**
     * Uniform Catmull-Rom: t = 0 gives p1 and t = 1 gives p2, with p0 and p3 shaping only the
     * tangents.
     */
    private static double catmullRom(double t, double p0, double p1, double p2, double p3) {
        return 0.5 * (2 * p1 + (p2 - p0) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
    }
}
