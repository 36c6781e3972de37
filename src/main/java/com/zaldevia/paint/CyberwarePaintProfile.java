/*
 * Holds the paint applied to one cyberware item: the asset it belongs to, two visibility flags,
 * the texture size, PNG bytes per texture key and skin paint masks per key. Every field is final
 * and both maps are unmodifiable copies with sanitized keys, and pngBytes and skinPaintMask hand
 * out copies of their arrays. toTag and writeToStack store a profile under TAG_KEY in an item
 * stack's tag. fromStack and fromTag read it back, look the asset up in CyberwarePaintRegistry and
 * return the profile only when isValidFor accepts it for that asset.
 */
package com.zaldevia.paint;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CyberwarePaintProfile {
    /**
     * Name of the compound inside an item stack's tag where the profile lives; fromStack,
     * writeToStack and clearFromStack all use it.
     */
    public static final String TAG_KEY = "ProjectZaldeviaCyberwarePaint";
    /**
     * Key used for a single texture, for any key that sanitizes to nothing, and as the entry
     * pngBytes() prefers.
     */
    public static final String DEFAULT_TEXTURE_KEY = "base";
    /**
     * Written by toTag; fromTag rejects tags whose format number is larger and accepts tags with
     * no format entry.
     */
    public static final int FORMAT_VERSION = 3;
    /**
     * Largest PNG kept per texture, 131072 bytes; larger entries are dropped on read and fail
     * isValidFor.
     */
    public static final int MAX_PNG_BYTES = 128 * 1024;
    /**
     * Upper bound on texture entries, checked in both fromTag and isValidFor.
     */
    public static final int MAX_TEXTURES = 8;

    private static final String KEY_FORMAT = "format";
    private static final String KEY_ASSET = "asset";
    private static final String KEY_VISIBLE = "visible";
    private static final String KEY_PLAYER_SKIN_VISIBLE = "player_skin_visible";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    /**
     * KEY_TEXTURE holds one image on its own, while KEY_TEXTURES holds a compound of images by
     * texture key.
     */
    private static final String KEY_TEXTURE = "texture_png";
    private static final String KEY_TEXTURES = "textures";
    private static final String KEY_SKIN_PAINT_MASKS = "skin_paint_masks";

    private final ResourceLocation assetId;
    private final boolean visible;
    private final boolean playerSkinVisible;
    private final int width;
    private final int height;
    /**
     * Texture key to PNG bytes, in the insertion order of the source map; entries may hold empty
     * arrays.
     */
    private final Map<String, byte[]> texturePngs;
    /**
     * Texture key to a packed bit mask with one bit per texel; empty when none were given.
     */
    private final Map<String, byte[]> skinPaintMasks;

    /**
     * Stores pngBytes under DEFAULT_TEXTURE_KEY; a null array becomes an empty entry, which
     * hasTexture() counts as no texture.
     */
    public CyberwarePaintProfile(ResourceLocation assetId, boolean visible, int width, int height, byte[] pngBytes) {
        this(assetId, visible, width, height, singleTextureMap(DEFAULT_TEXTURE_KEY, pngBytes));
    }

    /**
     * Same as the full constructor with playerSkinVisible set to true and no skin paint masks.
     */
    public CyberwarePaintProfile(ResourceLocation assetId, boolean visible, int width, int height, Map<String, byte[]> texturePngs) {
        this(assetId, visible, true, width, height, texturePngs, Map.of());
    }

    public CyberwarePaintProfile(ResourceLocation assetId, boolean visible, boolean playerSkinVisible, int width, int height,
                                 Map<String, byte[]> texturePngs, Map<String, byte[]> skinPaintMasks) {
        this.assetId = assetId;
        this.visible = visible;
        this.playerSkinVisible = playerSkinVisible;
        // A size of 0 or below is clamped to 1 here, whereas fromTag rejects such sizes instead of
        // clamping them.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // Both maps are copied, so later changes to the caller's maps or arrays do not reach this
        // profile.
        this.texturePngs = copyTextureMap(texturePngs);
        this.skinPaintMasks = copyTextureMap(skinPaintMasks);
    }

    public ResourceLocation assetId() {
        return assetId;
    }

    public boolean visible() {
        return visible;
    }

    public boolean playerSkinVisible() {
        return playerSkinVisible;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Returns a copy of the base texture if there is one. Otherwise it returns the first entry in
     * insertion order, so a profile holding only left then right yields left. With no entries it
     * returns an empty array, not null.
     */
    public byte[] pngBytes() {
        byte[] defaultBytes = texturePngs.get(DEFAULT_TEXTURE_KEY);
        if (defaultBytes != null) {
            return Arrays.copyOf(defaultBytes, defaultBytes.length);
        }
        return texturePngs.values().stream()
                .findFirst()
                .map(bytes -> Arrays.copyOf(bytes, bytes.length))
                .orElseGet(() -> new byte[0]);
    }

    /**
     * The key is sanitized first, so "Left Arm" looks up "leftarm"; a missing key gives an empty
     * array.
     */
    public byte[] pngBytes(String textureKey) {
        byte[] bytes = texturePngs.get(sanitizeTextureKey(textureKey));
        return bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Both key sets come from unmodifiable maps, so callers cannot add or remove entries through
     * them.
     */
    public Set<String> textureKeys() {
        return texturePngs.keySet();
    }

    public Set<String> skinPaintMaskKeys() {
        return skinPaintMasks.keySet();
    }

    public byte[] skinPaintMask(String textureKey) {
        byte[] bytes = skinPaintMasks.get(sanitizeTextureKey(textureKey));
        return bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * True when at least one entry has bytes; a map holding only empty arrays counts as having
     * none.
     */
    public boolean hasTexture() {
        return texturePngs.values().stream().anyMatch(bytes -> bytes.length > 0);
    }

    public boolean hasTexture(String textureKey) {
        byte[] bytes = texturePngs.get(sanitizeTextureKey(textureKey));
        return bytes != null && bytes.length > 0;
    }

    /**
     * Checks against the registered asset: the same item id, exactly the asset's texture size, at
     * most MAX_TEXTURES textures, only keys the asset paints, and every PNG and mask within its
     * byte limit. A profile made for a 16x16 asset fails on a 32x32 one even when the keys match.
     */
    public boolean isValidFor(CyberwarePaintAsset asset) {
        if (asset == null || assetId == null || !assetId.equals(asset.itemId())) {
            return false;
        }
        if (width != asset.textureWidth() || height != asset.textureHeight()) {
            return false;
        }
        if (texturePngs.size() > MAX_TEXTURES) {
            return false;
        }
        Set<String> allowedKeys = Set.copyOf(asset.paintTextureKeys());
        for (Map.Entry<String, byte[]> entry : texturePngs.entrySet()) {
            if (!allowedKeys.contains(entry.getKey()) || entry.getValue().length > MAX_PNG_BYTES) {
                return false;
            }
        }
        // Masks store one bit per texel.
        int maxMaskBytes = (width * height + 7) / 8;
        // Mask keys are checked against the same allowed texture keys, so a mask for a texture the
        // asset does not paint fails validation.
        for (Map.Entry<String, byte[]> entry : skinPaintMasks.entrySet()) {
            if (!allowedKeys.contains(entry.getKey()) || entry.getValue().length > maxMaskBytes) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the compound stored under TAG_KEY; a null asset id is written as an empty string.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(KEY_FORMAT, FORMAT_VERSION);
        tag.m_128359_(KEY_ASSET, assetId == null ? "" : assetId.toString());
        tag.m_128379_(KEY_VISIBLE, visible);
        tag.m_128379_(KEY_PLAYER_SKIN_VISIBLE, playerSkinVisible);
        tag.m_128405_(KEY_WIDTH, width);
        tag.m_128405_(KEY_HEIGHT, height);
        // pngBytes() is also written as the single texture, and readTextures falls back to it only
        // when the textures compound yields no entries.
        byte[] legacyBytes = pngBytes();
        if (legacyBytes.length > 0) {
            tag.m_128382_(KEY_TEXTURE, legacyBytes);
        }
        CompoundTag textures = new CompoundTag();
        // Empty arrays are left out, so a profile rebuilt from this tag has no entry for those
        // keys; the compound is added only when something was written to it.
        for (Map.Entry<String, byte[]> entry : texturePngs.entrySet()) {
            if (entry.getValue().length > 0) {
                textures.m_128382_(entry.getKey(), entry.getValue());
            }
        }
        if (!textures.m_128456_()) {
            tag.m_128365_(KEY_TEXTURES, textures);
        }
        // Masks follow the same rule: empty arrays are skipped and an empty compound is not
        // stored.
        CompoundTag skinPaintMasks = new CompoundTag();
        for (Map.Entry<String, byte[]> entry : this.skinPaintMasks.entrySet()) {
            if (entry.getValue().length > 0) {
                skinPaintMasks.m_128382_(entry.getKey(), entry.getValue());
            }
        }
        if (!skinPaintMasks.m_128456_()) {
            tag.m_128365_(KEY_SKIN_PAINT_MASKS, skinPaintMasks);
        }
        return tag;
    }

    /**
     * Returns empty for a null or empty stack, a stack without a tag, or a tag with no compound
     * under TAG_KEY; otherwise it returns the result of fromTag.
     */
    public static Optional<CyberwarePaintProfile> fromStack(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return Optional.empty();
        }
        CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128425_(TAG_KEY, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        return fromTag(root.m_128469_(TAG_KEY));
    }

    /**
     * Returns a profile only when the tag names a registered asset and the rebuilt profile passes
     * isValidFor against it.
     */
    public static Optional<CyberwarePaintProfile> fromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128425_(KEY_ASSET, Tag.TAG_STRING)) {
            return Optional.empty();
        }
        // A missing format is treated as current; only a number above FORMAT_VERSION rejects the
        // tag.
        if (tag.m_128425_(KEY_FORMAT, Tag.TAG_ANY_NUMERIC) && tag.m_128451_(KEY_FORMAT) > FORMAT_VERSION) {
            return Optional.empty();
        }
        ResourceLocation assetId = ResourceLocation.m_135820_(tag.m_128461_(KEY_ASSET));
        if (assetId == null) {
            return Optional.empty();
        }
        // An absent or non-numeric size reads as 0 and rejects the tag, unlike the constructor,
        // which would clamp it to 1.
        int width = tag.m_128425_(KEY_WIDTH, Tag.TAG_ANY_NUMERIC) ? tag.m_128451_(KEY_WIDTH) : 0;
        int height = tag.m_128425_(KEY_HEIGHT, Tag.TAG_ANY_NUMERIC) ? tag.m_128451_(KEY_HEIGHT) : 0;
        if (width <= 0 || height <= 0) {
            return Optional.empty();
        }
        // The asset is looked up before the textures are read, because the single legacy texture
        // is copied to each of the asset's paint keys.
        Optional<CyberwarePaintAsset> asset = CyberwarePaintRegistry.find(assetId);
        Map<String, byte[]> textures = readTextures(tag, asset.orElse(null));
        // readTextures applies no count limit, so a result with more than MAX_TEXTURES entries is
        // rejected here.
        if (textures.size() > MAX_TEXTURES) {
            return Optional.empty();
        }
        // Both flags default to true when they are absent or not stored as a byte.
        boolean visible = !tag.m_128425_(KEY_VISIBLE, Tag.TAG_BYTE) || tag.m_128471_(KEY_VISIBLE);
        boolean playerSkinVisible = !tag.m_128425_(KEY_PLAYER_SKIN_VISIBLE, Tag.TAG_BYTE) || tag.m_128471_(KEY_PLAYER_SKIN_VISIBLE);
        // Masks larger than the size allows are dropped here instead of rejecting the whole
        // profile.
        Map<String, byte[]> skinPaintMasks = readSkinPaintMasks(tag, width, height);
        CyberwarePaintProfile profile = new CyberwarePaintProfile(assetId, visible, playerSkinVisible, width, height, textures, skinPaintMasks);
        // An unregistered asset id leaves asset empty, so the profile is discarded even when every
        // field parsed.
        return asset.filter(profile::isValidFor).map(ignored -> profile);
    }

    /**
     * Writes the profile's tag under TAG_KEY in the stack's tag; a null or empty stack and a null
     * profile are ignored.
     */
    public static void writeToStack(ItemStack stack, CyberwarePaintProfile profile) {
        if (stack == null || stack.m_41619_() || profile == null) {
            return;
        }
        stack.m_41784_().m_128365_(TAG_KEY, profile.toTag());
    }

    /**
     * Removes only the TAG_KEY entry and leaves the rest of the stack's tag as it is; stacks
     * without a tag are left alone.
     */
    public static void clearFromStack(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return;
        }
        CompoundTag root = stack.m_41783_();
        if (root != null) {
            root.m_128473_(TAG_KEY);
        }
    }

    /**
     * Lowercases the key and keeps only a-z, 0-9, '_' and '-', so "Left Arm!" becomes "leftarm".
     * Null or blank input, or input that is fully stripped such as "!!", maps to
     * DEFAULT_TEXTURE_KEY. Different inputs can collapse to one key, so "LEFT" and "left" name the
     * same texture.
     */
    public static String sanitizeTextureKey(String textureKey) {
        if (textureKey == null || textureKey.isBlank()) {
            return DEFAULT_TEXTURE_KEY;
        }
        StringBuilder sanitized = new StringBuilder();
        for (int i = 0; i < textureKey.length(); i++) {
            char c = Character.toLowerCase(textureKey.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                sanitized.append(c);
            }
        }
        return sanitized.isEmpty() ? DEFAULT_TEXTURE_KEY : sanitized.toString();
    }

    /**
     * Entries that are not byte arrays or that exceed MAX_PNG_BYTES are skipped without error.
     * Keys are sanitized, so if two stored keys sanitize alike, only one of them survives.
     */
    private static Map<String, byte[]> readTextures(CompoundTag tag, CyberwarePaintAsset asset) {
        Map<String, byte[]> textures = new LinkedHashMap<>();
        if (tag.m_128425_(KEY_TEXTURES, Tag.TAG_COMPOUND)) {
            CompoundTag textureTag = tag.m_128469_(KEY_TEXTURES);
            for (String key : textureTag.m_128431_()) {
                if (!textureTag.m_128425_(key, Tag.TAG_BYTE_ARRAY)) {
                    continue;
                }
                byte[] png = textureTag.m_128463_(key);
                if (png.length <= MAX_PNG_BYTES) {
                    textures.put(sanitizeTextureKey(key), Arrays.copyOf(png, png.length));
                }
            }
        }
        if (!textures.isEmpty()) {
            return textures;
        }
        // Fall back to the single legacy texture, applied to every paintable texture of the asset.
        if (!tag.m_128425_(KEY_TEXTURE, Tag.TAG_BYTE_ARRAY)) {
            return textures;
        }
        byte[] legacyPng = tag.m_128463_(KEY_TEXTURE);
        if (legacyPng.length > MAX_PNG_BYTES) {
            return textures;
        }
        // With a known asset the single legacy image is copied under every paint key, so an asset
        // with left and right keys gets two separate copies. Without an asset it is kept under the
        // base key.
        if (asset != null) {
            for (String textureKey : asset.paintTextureKeys()) {
                textures.put(textureKey, Arrays.copyOf(legacyPng, legacyPng.length));
            }
        } else {
            textures.put(DEFAULT_TEXTURE_KEY, Arrays.copyOf(legacyPng, legacyPng.length));
        }
        return textures;
    }

    /**
     * Applies the same one-bit-per-texel limit as isValidFor, using the width and height already
     * read from the tag.
     */
    private static Map<String, byte[]> readSkinPaintMasks(CompoundTag tag, int width, int height) {
        Map<String, byte[]> masks = new LinkedHashMap<>();
        if (!tag.m_128425_(KEY_SKIN_PAINT_MASKS, Tag.TAG_COMPOUND)) {
            return masks;
        }
        int maxBytes = (width * height + 7) / 8;
        CompoundTag maskTag = tag.m_128469_(KEY_SKIN_PAINT_MASKS);
        for (String key : maskTag.m_128431_()) {
            if (!maskTag.m_128425_(key, Tag.TAG_BYTE_ARRAY)) {
                continue;
            }
            byte[] bytes = maskTag.m_128463_(key);
            if (bytes.length <= maxBytes) {
                masks.put(sanitizeTextureKey(key), Arrays.copyOf(bytes, bytes.length));
            }
        }
        return masks;
    }

    /**
     * Builds a map with a single entry; copyTextureMap sanitizes the key again, which leaves an
     * already sanitized key unchanged.
     */
    private static Map<String, byte[]> singleTextureMap(String textureKey, byte[] pngBytes) {
        Map<String, byte[]> textures = new LinkedHashMap<>();
        textures.put(sanitizeTextureKey(textureKey), pngBytes == null ? new byte[0] : Arrays.copyOf(pngBytes, pngBytes.length));
        return textures;
    }

    /**
     * Null or empty sources become an empty immutable map. Entries with null arrays are dropped
     * and keys are sanitized. When two keys sanitize alike, the later value replaces the earlier
     * one but keeps the first one's position.
     */
    private static Map<String, byte[]> copyTextureMap(Map<String, byte[]> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, byte[]> copy = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : source.entrySet()) {
            if (entry.getValue() != null) {
                copy.put(sanitizeTextureKey(entry.getKey()), Arrays.copyOf(entry.getValue(), entry.getValue().length));
            }
        }
        return Collections.unmodifiableMap(copy);
    }
}
