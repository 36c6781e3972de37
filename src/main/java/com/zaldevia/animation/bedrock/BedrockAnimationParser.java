/*
 * Turns a Bedrock-style animation JSON object into BedrockAnimation values keyed by clip id. parse
 * walks the "animations" object and hands each clip to parseSingle, which reads length and loop
 * and builds one BoneTrack per bone through parseBone; each of the three channels comes from
 * parseChannel, which yields either a static vector or a time-sorted keyframe list built by
 * parseKeyframe and parseVec3. Missing or malformed values mostly fall back to a per-channel
 * default (0 for position and rotation, 1 for scale) rather than throwing, and an exception inside
 * one clip is logged and skips only that clip.
 */
package com.zaldevia.animation.bedrock;

import com.zaldevia.animation.bedrock.BedrockAnimation.BoneTrack;
import com.zaldevia.animation.bedrock.BedrockAnimation.Keyframe;
import com.zaldevia.animation.bedrock.BedrockAnimation.Vector3Channel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class BedrockAnimationParser {
    private static final Logger LOGGER = LogUtils.getLogger();

    private BedrockAnimationParser() {}

    /**
     * Returns an insertion-ordered map, empty when root is null or has no "animations" key; clips
     * keep the JSON order of their entries.
     */
    public static Map<ResourceLocation, BedrockAnimation> parse(ResourceLocation fileId, JsonObject root) {
        Map<ResourceLocation, BedrockAnimation> out = new LinkedHashMap<>();
        if (root == null || !root.has("animations")) return out;

        JsonObject animations = root.getAsJsonObject("animations");
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            String shortName = entry.getKey();
            // Non-object clip entries are dropped without a log line.
            if (!entry.getValue().isJsonObject()) continue;
            // The try is per clip, so one broken clip cannot discard the clips already parsed or
            // those after it.
            try {
                BedrockAnimation animation = parseSingle(toClipId(fileId, shortName), entry.getValue().getAsJsonObject());
                // Clips whose names sanitize to the same id overwrite each other, later wins:
                // "Walk" and "walk" both map to ".../walk".
                out.put(animation.id(), animation);
            } catch (RuntimeException ex) {
                LOGGER.warn("[Zaldevia] Failed to parse Bedrock animation '{}' from {}: {}", shortName, fileId, ex.toString());
            }
        }
        return out;
    }

    private static ResourceLocation toClipId(ResourceLocation fileId, String shortName) {
        // Lowercases and replaces every character outside a-z, 0-9, '_', '.', '/', '-' with '_',
        // so "Attack Left!" becomes "attack_left_".
        String safeShort = shortName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        // The sanitized name is appended under the file id's path after a '/', keeping both parts
        // taken from fileId.
        return ResourceLocation.fromNamespaceAndPath(fileId.m_135827_(), fileId.m_135815_() + "/" + safeShort);
    }

    private static BedrockAnimation parseSingle(ResourceLocation id, JsonObject node) {
        // Only a JSON number counts here; a missing key or a numeric string such as "2.5" gives
        // the 1.0 default.
        double length = optDouble(node, "animation_length", 1.0);
        boolean loop = optBool(node, "loop", false);

        Map<String, BoneTrack> bones = new LinkedHashMap<>();
        if (node.has("bones") && node.get("bones").isJsonObject()) {
            JsonObject bonesObj = node.getAsJsonObject("bones");
            for (Map.Entry<String, JsonElement> e : bonesObj.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                // Bone names are kept exactly as written; only object-valued bones are parsed.
                bones.put(e.getKey(), parseBone(e.getValue().getAsJsonObject()));
            }
        }

        return new BedrockAnimation(id, length, loop, bones);
    }

    private static BoneTrack parseBone(JsonObject node) {
        Vector3Channel position = parseChannel(node.get("position"), 0.0);
        Vector3Channel rotation = parseChannel(node.get("rotation"), 0.0);
        // Scale defaults to 1 so an absent scale channel is the identity, while absent position
        // and rotation are zero.
        Vector3Channel scale = parseChannel(node.get("scale"), 1.0);
        return new BoneTrack(position, rotation, scale);
    }

    /**
     * Accepts null (default vector), a bare array (static), an object with only "vector" (static),
     * or an object of time keys (keyframes); any other form gives the default vector with no
     * keyframes.
     */
    private static Vector3Channel parseChannel(JsonElement node, double defaultComponent) {
        if (node == null || node.isJsonNull()) {
            return new Vector3Channel(new double[]{defaultComponent, defaultComponent, defaultComponent}, List.of());
        }

        if (node.isJsonArray()) {
            return new Vector3Channel(parseVec3(node, defaultComponent), List.of());
        }

        if (node.isJsonObject()) {
            JsonObject obj = node.getAsJsonObject();

            // A lone "vector" entry is a static value rather than a keyframe map
            if (obj.has("vector") && !obj.has("0.0") && obj.size() == 1) {
                return new Vector3Channel(parseVec3(obj.get("vector"), defaultComponent), List.of());
            }

            List<Keyframe> kfs = new ArrayList<>();
            // Keys that do not parse as numbers, such as a stray "vector" next to time keys, are
            // skipped.
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                Double time = tryParseDouble(entry.getKey());
                if (time == null) continue;
                kfs.add(parseKeyframe(time, entry.getValue(), defaultComponent));
            }

            // Sorting by numeric time is needed because key order in the object need not match
            // time order, e.g. "0.5" written before "0.25".
            kfs.sort(Comparator.comparingDouble(Keyframe::time));
            if (kfs.isEmpty()) return new Vector3Channel(new double[]{defaultComponent, defaultComponent, defaultComponent}, List.of());
            // The channel's static value is taken from the first keyframe's pre vector, so it
            // matches the channel's earliest state.
            return new Vector3Channel(kfs.get(0).preIn(), kfs);
        }

        return new Vector3Channel(new double[]{defaultComponent, defaultComponent, defaultComponent}, List.of());
    }

    private static Keyframe parseKeyframe(double time, JsonElement node, double defaultComponent) {
        if (node.isJsonArray()) {
            double[] v = parseVec3(node, defaultComponent);
            // A bare array gives identical pre and post, with no easing.
            return new Keyframe(time, v, v);
        }

        if (node.isJsonObject()) {
            JsonObject o = node.getAsJsonObject();
            String easing = optString(o, "easing", "");
            // Missing or non-array easingArgs become an empty array rather than null.
            double[] easingArgs = parseDoubleArray(o.get("easingArgs"));

            if (o.has("pre") || o.has("post")) {
                double[] pre = o.has("pre") ? parseVec3(o.get("pre"), defaultComponent) : null;
                double[] post = o.has("post") ? parseVec3(o.get("post"), defaultComponent) : null;
                // Fills the missing side from the other one, cloning so pre and post never share
                // an array; with neither usable, pre becomes the default vector.
                if (pre == null) pre = post != null ? post.clone() : new double[]{defaultComponent, defaultComponent, defaultComponent};
                if (post == null) post = pre.clone();
                return new Keyframe(time, pre, post, easing, easingArgs);
            }

            if (o.has("vector")) {
                double[] v = parseVec3(o.get("vector"), defaultComponent);
                return new Keyframe(time, v, v, easing, easingArgs);
            }
        }

        // Plain numbers, strings or objects without pre, post or vector all become a default
        // keyframe at the given time.
        return new Keyframe(time, new double[]{defaultComponent, defaultComponent, defaultComponent}, new double[]{defaultComponent, defaultComponent, defaultComponent});
    }

    /**
     * Missing trailing components keep the default and extras past the third are ignored: with
     * scale default 1, [2] gives [2, 1, 1]; an object holding "vector" is unwrapped recursively.
     */
    private static double[] parseVec3(JsonElement node, double defaultComponent) {
        double[] out = new double[]{defaultComponent, defaultComponent, defaultComponent};
        if (node == null) return out;

        if (node.isJsonObject() && node.getAsJsonObject().has("vector")) {
            return parseVec3(node.getAsJsonObject().get("vector"), defaultComponent);
        }

        if (!node.isJsonArray()) return out;
        JsonArray arr = node.getAsJsonArray();
        for (int i = 0; i < Math.min(3, arr.size()); i++) {
            out[i] = toDoubleSafe(arr.get(i), defaultComponent);
        }
        return out;
    }

    /**
     * Numbers pass through, numeric strings are parsed, and a non-numeric string such as an
     * expression yields 0.0 rather than the fallback; nulls and non-primitives give the fallback.
     */
    private static double toDoubleSafe(JsonElement element, double fallback) {
        if (element == null || element.isJsonNull()) return fallback;
        if (element.isJsonPrimitive()) {
            JsonPrimitive prim = element.getAsJsonPrimitive();
            if (prim.isNumber()) return prim.getAsDouble();
            if (prim.isString()) {
                Double parsed = tryParseDouble(prim.getAsString());
                return parsed != null ? parsed : 0.0;
            }
        }
        return fallback;
    }

    /**
     * Returns null instead of throwing, so callers can test for failure; Double.parseDouble also
     * accepts forms such as "1e3".
     */
    private static Double tryParseDouble(String raw) {
        if (raw == null) return null;
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static double optDouble(JsonObject node, String key, double fallback) {
        if (!node.has(key) || !node.get(key).isJsonPrimitive() || !node.get(key).getAsJsonPrimitive().isNumber()) return fallback;
        return node.get(key).getAsDouble();
    }

    /**
     * A JSON boolean is used directly; a string counts as true only for "true" or "loop" in any
     * case; numbers and other types give the fallback.
     */
    private static boolean optBool(JsonObject node, String key, boolean fallback) {
        if (!node.has(key)) return fallback;
        JsonElement el = node.get(key);
        if (el.isJsonPrimitive()) {
            JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isBoolean()) return prim.getAsBoolean();
            if (prim.isString()) {
                // String loop modes other than these count as non-looping
                String v = prim.getAsString().toLowerCase(Locale.ROOT);
                return v.equals("true") || v.equals("loop");
            }
        }
        return fallback;
    }

    /**
     * Non-string primitives such as numbers or booleans give the fallback, not their text form.
     */
    private static String optString(JsonObject node, String key, String fallback) {
        if (!node.has(key) || !node.get(key).isJsonPrimitive()) return fallback;
        JsonPrimitive prim = node.get(key).getAsJsonPrimitive();
        return prim.isString() ? prim.getAsString() : fallback;
    }

    private static double[] parseDoubleArray(JsonElement node) {
        if (node == null || !node.isJsonArray()) return new double[0];
        JsonArray array = node.getAsJsonArray();
        double[] out = new double[array.size()];
        for (int i = 0; i < array.size(); i++) out[i] = toDoubleSafe(array.get(i), 0.0);
        return out;
    }
}
