/*
 * Converts a paint profile to and from a versioned JSON object in which each texture and each
 * skin-paint mask is a Base64 string keyed by texture key. encode always writes the current
 * format, 2. decode accepts format 1 or 2 and returns empty rather than throwing on any mismatch
 * with the expected asset, bad size, bad key, oversized or undecodable data, or runtime error.
 * Display names pass through sanitizeDisplayName on both paths.
 */
package com.zaldevia.client.painting;

import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

final class CyberwarePaintFileCodec {
    static final int FORMAT_VERSION = 2;
    private static final int MAX_NAME_LENGTH = 32;

    private CyberwarePaintFileCodec() {
    }

    static JsonObject encode(String requestedName, CyberwarePaintProfile profile) {
        JsonObject json = new JsonObject();
        json.addProperty("format", FORMAT_VERSION);
        json.addProperty("name", sanitizeDisplayName(requestedName));
        json.addProperty("asset", profile.assetId().toString());
        json.addProperty("visible", profile.visible());
        json.addProperty("playerSkinVisible", profile.playerSkinVisible());
        json.addProperty("width", profile.width());
        json.addProperty("height", profile.height());
        json.add("textures", encodeMap(profile, false));
        json.add("skinPaintMasks", encodeMap(profile, true));
        return json;
    }

    static Optional<DecodedPaint> decode(JsonObject json, CyberwarePaintAsset expectedAsset) {
        if (json == null || expectedAsset == null) {
            return Optional.empty();
        }

        try {
            // A missing or non-numeric format reads as 1, the oldest accepted version.
            int format = readInt(json, "format", 1);
            if (format < 1 || format > FORMAT_VERSION) {
                return Optional.empty();
            }

            // The parse can yield null for a malformed id, which the check below rejects, along
            // with any other item id or a size that differs from the asset's texture size.
            ResourceLocation assetId = ResourceLocation.m_135820_(readString(json, "asset", ""));
            int width = readInt(json, "width", 0);
            int height = readInt(json, "height", 0);
            if (assetId == null
                || !assetId.equals(expectedAsset.itemId())
                || width != expectedAsset.textureWidth()
                || height != expectedAsset.textureHeight()) {
                return Optional.empty();
            }

            // Each texture entry is capped at 131072 decoded bytes and must decode as an image
            // with exactly the asset's width and height.
            Optional<Map<String, byte[]>> textures = decodeMap(
                json.get("textures"),
                expectedAsset,
                131072,
                bytes -> isValidPng(bytes, width, height));
            // At least one texture is required; an absent or null textures field decodes to an
            // empty map and is rejected here.
            if (textures.isEmpty() || textures.get().isEmpty()) {
                return Optional.empty();
            }
            // One bit per pixel, rounded up: a 64x64 texture allows (4096 + 7) / 8 = 512 mask
            // bytes. Masks may be absent, giving an empty map, and their content is not inspected.
            int maxMaskBytes = (width * height + 7) / 8;
            Optional<Map<String, byte[]>> skinPaintMasks = decodeMap(json.get("skinPaintMasks"), expectedAsset, maxMaskBytes, bytes -> true);
            if (skinPaintMasks.isEmpty()) {
                return Optional.empty();
            }

            CyberwarePaintProfile profile = new CyberwarePaintProfile(
                assetId,
                readBoolean(json, "visible", true),
                format < 2 || readBoolean(json, "playerSkinVisible", true),
                width,
                height,
                textures.get(),
                skinPaintMasks.get());
            if (!profile.isValidFor(expectedAsset)) {
                return Optional.empty();
            }

            return Optional.of(new DecodedPaint(
                sanitizeDisplayName(readString(json, "name", "Preset")),
                profile));
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    static String sanitizeDisplayName(String name) {
        if (name == null || name.isBlank()) {
            return "Preset";
        }
        // Runs of whitespace collapse to one space, so '  My   red  paint ' becomes 'My red
        // paint'. The substring is trimmed again so that a cut landing after a space leaves no
        // trailing blank.
        String normalized = name.trim().replaceAll("\\s+", " ");
        return normalized.length() <= MAX_NAME_LENGTH ? normalized : normalized.substring(0, MAX_NAME_LENGTH).trim();
    }

    private static JsonObject encodeMap(CyberwarePaintProfile profile, boolean masks) {
        JsonObject encoded = new JsonObject();
        Iterable<String> keys = masks ? profile.skinPaintMaskKeys() : profile.textureKeys();
        for (String textureKey : keys) {
            byte[] bytes = masks ? profile.skinPaintMask(textureKey) : profile.pngBytes(textureKey);
            // Empty arrays are left out, which matters because decode rejects blank entries.
            if (bytes.length > 0) {
                encoded.addProperty(textureKey, Base64.getEncoder().encodeToString(bytes));
            }
        }
        return encoded;
    }

    private static Optional<Map<String, byte[]>> decodeMap(
        JsonElement element,
        CyberwarePaintAsset asset,
        int maxBytes,
        ByteValidator validator) {
        // A missing field counts as an empty map, leaving each caller to decide whether empty is
        // allowed.
        if (element == null || element.isJsonNull()) {
            return Optional.of(Map.of());
        }
        if (!element.isJsonObject()) {
            return Optional.empty();
        }
        JsonObject object = element.getAsJsonObject();
        // More than eight entries rejects the whole map before any decoding.
        if (object.size() > 8) {
            return Optional.empty();
        }

        Map<String, byte[]> decoded = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                return Optional.empty();
            }

            // Keys are sanitised first, so two raw keys that sanitise to the same value count as a
            // duplicate and fail.
            String textureKey = CyberwarePaintProfile.sanitizeTextureKey(entry.getKey());
            if (!asset.paintTextureKeys().contains(textureKey) || decoded.containsKey(textureKey)) {
                return Optional.empty();
            }

            String encoded = entry.getValue().getAsString();
            // Rejects oversized text before decoding: Base64 of maxBytes needs ceil(maxBytes / 3)
            // * 4 characters, plus 8 of slack; for 131072 that is 43691 * 4 + 8 = 174772.
            if (encoded.isBlank() || encoded.length() > ((long) maxBytes + 2L) / 3L * 4L + 8L) {
                return Optional.empty();
            }

            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(encoded);
            } catch (IllegalArgumentException exception) {
                return Optional.empty();
            }

            // The decoded size is checked again because the character limit allows slightly more
            // than maxBytes.
            if (bytes.length == 0 || bytes.length > maxBytes || !validator.isValid(bytes)) {
                return Optional.empty();
            }

            decoded.put(textureKey, bytes);
        }
        return Optional.of(decoded);
    }

    private static boolean isValidPng(byte[] bytes, int expectedWidth, int expectedHeight) {
        try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
            // ImageIO returns null when no installed reader recognises the bytes, and that counts
            // as invalid.
            BufferedImage image = ImageIO.read(input);
            return image != null && image.getWidth() == expectedWidth && image.getHeight() == expectedHeight;
        } catch (IOException exception) {
            return false;
        }
    }

    private static String readString(JsonObject json, String key, String fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
            ? element.getAsString()
            : fallback;
    }

    private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
            ? element.getAsBoolean()
            : fallback;
    }

    /**
     * Missing or non-numeric values fall back to the default instead of throwing.
     */
    private static int readInt(JsonObject json, String key, int fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
            ? element.getAsInt()
            : fallback;
    }

    record DecodedPaint(String name, CyberwarePaintProfile profile) {
    }

    @FunctionalInterface
    private interface ByteValidator {
        boolean isValid(byte[] bytes);
    }
}
