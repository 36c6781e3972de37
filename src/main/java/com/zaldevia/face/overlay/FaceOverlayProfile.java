/*
 * Holds a per-player 8×8 face overlay as a 64-bit pixel mask plus two eye rectangles, and converts
 * it to and from NBT and Gson JSON. Every loader, both writers and defaults pass through sanitize,
 * which copies the profile, clamps the eyes into the grid, forces frontalOnly on and stamps
 * CURRENT_VERSION. An older profile with an empty mask gets its mask rebuilt from the eye
 * rectangles. Cell (x, y) is bit y * 8 + x of pixelMask, the layout that setPixel, isPixelEnabled,
 * maskFromRows and applyRect all share. JSON stores the mask as eight '0'/'1' row strings, while
 * NBT stores it as one long.
 */
package com.zaldevia.face.overlay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;

public final class FaceOverlayProfile {
    /**
     * Side length of the square grid; 8 * 8 = 64 cells, which is exactly the number of bits in a
     * long.
     */
    public static final int FACE_PIXELS = 8;
    /**
     * sanitize treats a profile with a lower version and an empty mask as legacy.
     */
    public static final int CURRENT_VERSION = 2;

    private static final String KEY_VERSION = "version";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_FRONTAL_ONLY = "frontal_only";
    private static final String KEY_PIXEL_MASK = "pixel_mask";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_LEFT_EYE = "left_eye";
    private static final String KEY_RIGHT_EYE = "right_eye";

    public int version = CURRENT_VERSION;
    public boolean enabled = true;
    public boolean frontalOnly = true;
    /**
     * Starts as the union of the two default eye rectangles, which is bits 17, 18, 25, 26 and 21,
     * 22, 29, 30.
     */
    public long pixelMask = defaultPixelMask();
    public EyeRect leftEye = EyeRect.defaultLeft();
    public EyeRect rightEye = EyeRect.defaultRight();

    /**
     * Deep copy: the eye rectangles are copied too, so editing the copy's eyes does not change
     * this profile.
     */
    public FaceOverlayProfile copy() {
        FaceOverlayProfile copy = new FaceOverlayProfile();
        copy.version = this.version;
        copy.enabled = this.enabled;
        copy.frontalOnly = this.frontalOnly;
        copy.pixelMask = this.pixelMask;
        copy.leftEye = this.leftEye.copy();
        copy.rightEye = this.rightEye.copy();
        return copy;
    }

    /**
     * Coordinates outside 0..7 read as off rather than shifting into a wrong bit; for (3, 2) the
     * bit is 1L << 19.
     */
    public boolean isPixelEnabled(int x, int y) {
        if (!isValidCell(x, y)) {
            return false;
        }
        long bit = 1L << bitIndex(x, y);
        return (pixelMask & bit) != 0L;
    }

    /**
     * Out-of-range coordinates are ignored, so this method never sets bits for cells outside the
     * grid.
     */
    public void setPixel(int x, int y, boolean enabledState) {
        if (!isValidCell(x, y)) {
            return;
        }
        long bit = 1L << bitIndex(x, y);
        if (enabledState) {
            pixelMask |= bit;
        } else {
            pixelMask &= ~bit;
        }
    }

    public void clearPixels() {
        pixelMask = 0L;
    }

    public boolean hasAnyPixels() {
        return pixelMask != 0L;
    }

    /**
     * Writes the sanitized values, so the stored version is CURRENT_VERSION and frontal_only is
     * true; the mask is stored as one long and the eye rectangles are not written.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        FaceOverlayProfile sanitized = sanitize(this);
        tag.m_128405_(KEY_VERSION, sanitized.version);
        tag.m_128379_(KEY_ENABLED, sanitized.enabled);
        tag.m_128379_(KEY_FRONTAL_ONLY, sanitized.frontalOnly);
        tag.m_128356_(KEY_PIXEL_MASK, sanitized.pixelMask);
        return tag;
    }

    public JsonObject toJson() {
        FaceOverlayProfile sanitized = sanitize(this);
        JsonObject json = new JsonObject();
        json.addProperty(KEY_VERSION, sanitized.version);
        json.addProperty(KEY_ENABLED, sanitized.enabled);
        json.addProperty(KEY_FRONTAL_ONLY, sanitized.frontalOnly);

        JsonArray rows = new JsonArray();
        // Row y becomes a string of eight '0'/'1' characters, x from left to right; a profile
        // holding only the default eyes yields row 2 as "01100110".
        for (int y = 0; y < FACE_PIXELS; y++) {
            StringBuilder row = new StringBuilder(FACE_PIXELS);
            for (int x = 0; x < FACE_PIXELS; x++) {
                row.append(sanitized.isPixelEnabled(x, y) ? '1' : '0');
            }
            rows.add(row.toString());
        }
        json.add(KEY_ROWS, rows);
        return json;
    }

    /**
     * A fresh profile's mask already holds the default eyes at CURRENT_VERSION, so sanitize only
     * copies it.
     */
    public static FaceOverlayProfile defaults() {
        return sanitize(new FaceOverlayProfile());
    }

    public static FaceOverlayProfile fromTag(CompoundTag tag) {
        FaceOverlayProfile profile = new FaceOverlayProfile();
        if (tag == null) {
            return sanitize(profile);
        }

        // A missing version reads as 1, so a tag without a mask then gets its mask rebuilt from
        // the eyes in sanitize.
        profile.version = tag.m_128425_(KEY_VERSION, 99) ? tag.m_128451_(KEY_VERSION) : 1;
        // Absent flags default to true through the negated presence check.
        profile.enabled = !tag.m_128425_(KEY_ENABLED, 1) || tag.m_128471_(KEY_ENABLED);
        profile.frontalOnly = !tag.m_128425_(KEY_FRONTAL_ONLY, 1) || tag.m_128471_(KEY_FRONTAL_ONLY);
        // A missing mask reads as 0L; with version 2 that stays an empty overlay, while with
        // version 1 sanitize replaces it with the eye mask.
        profile.pixelMask = tag.m_128425_(KEY_PIXEL_MASK, 99) ? tag.m_128454_(KEY_PIXEL_MASK) : 0L;

        // Eye compounds are optional; each one falls back to its own side's default rectangle.
        profile.leftEye = tag.m_128425_(KEY_LEFT_EYE, 10)
                ? EyeRect.fromTag(tag.m_128469_(KEY_LEFT_EYE), true)
                : EyeRect.defaultLeft();
        profile.rightEye = tag.m_128425_(KEY_RIGHT_EYE, 10)
                ? EyeRect.fromTag(tag.m_128469_(KEY_RIGHT_EYE), false)
                : EyeRect.defaultRight();

        return sanitize(profile);
    }

    public static FaceOverlayProfile fromJson(JsonObject json) {
        FaceOverlayProfile profile = new FaceOverlayProfile();
        if (json == null) {
            return sanitize(profile);
        }

        // A missing version reads as 1, the same legacy default that fromTag uses.
        profile.version = readInt(json, KEY_VERSION, 1);
        profile.enabled = readBoolean(json, KEY_ENABLED, true);
        profile.frontalOnly = readBoolean(json, KEY_FRONTAL_ONLY, true);

        // The rows array takes precedence; pixel_mask is read only when rows is absent or is not
        // an array.
        if (json.has(KEY_ROWS) && json.get(KEY_ROWS).isJsonArray()) {
            profile.pixelMask = maskFromRows(json.getAsJsonArray(KEY_ROWS));
        } else {
            profile.pixelMask = readLong(json, KEY_PIXEL_MASK, 0L);
        }

        profile.leftEye = json.has(KEY_LEFT_EYE) && json.get(KEY_LEFT_EYE).isJsonObject()
                ? EyeRect.fromJson(json.getAsJsonObject(KEY_LEFT_EYE), true)
                : EyeRect.defaultLeft();
        profile.rightEye = json.has(KEY_RIGHT_EYE) && json.get(KEY_RIGHT_EYE).isJsonObject()
                ? EyeRect.fromJson(json.getAsJsonObject(KEY_RIGHT_EYE), false)
                : EyeRect.defaultRight();

        return sanitize(profile);
    }

    public static FaceOverlayProfile sanitize(FaceOverlayProfile raw) {
        // Works on a copy, so the argument is not modified; null yields a default profile.
        FaceOverlayProfile result = raw == null ? new FaceOverlayProfile() : raw.copy();
        result.leftEye = sanitizeEye(result.leftEye, true);
        result.rightEye = sanitizeEye(result.rightEye, false);
        // frontalOnly is forced on, whatever value was loaded or set.
        result.frontalOnly = true;
        // Legacy migration: a version-1 profile with mask 0 and default eyes gets bits 17, 18, 25,
        // 26, 21, 22, 29, 30. The eyes are clamped first, so the rebuilt mask uses in-grid
        // rectangles.
        if (result.version < CURRENT_VERSION && result.pixelMask == 0L) {
            result.pixelMask = legacyMask(result.leftEye, result.rightEye);
        }
        // Stamped after the migration check, so sanitizing the result again leaves an empty mask
        // empty.
        result.version = CURRENT_VERSION;
        return result;
    }

    public static long defaultPixelMask() {
        return legacyMask(EyeRect.defaultLeft(), EyeRect.defaultRight());
    }

    /**
     * Reads at most eight rows and at most eight characters per row, ignoring anything beyond
     * that. Non-primitive rows are skipped, and any character other than '1', '#', 'x' or 'X'
     * leaves the cell off; row 2 "..#x...." sets bits 18 and 19.
     */
    private static long maskFromRows(JsonArray rows) {
        long mask = 0L;
        for (int y = 0; y < Math.min(FACE_PIXELS, rows.size()); y++) {
            JsonElement element = rows.get(y);
            if (!element.isJsonPrimitive()) {
                continue;
            }
            String row = element.getAsString();
            for (int x = 0; x < Math.min(FACE_PIXELS, row.length()); x++) {
                char cell = row.charAt(x);
                if (cell == '1' || cell == '#' || cell == 'x' || cell == 'X') {
                    mask |= 1L << bitIndex(x, y);
                }
            }
        }
        return mask;
    }

    private static long legacyMask(EyeRect left, EyeRect right) {
        long mask = 0L;
        mask = applyRect(mask, left);
        mask = applyRect(mask, right);
        return mask;
    }

    /**
     * Clips the rectangle to the grid on every side, so x = 6 with width = 4 covers only columns 6
     * and 7. A null or disabled rectangle adds nothing.
     */
    private static long applyRect(long mask, EyeRect rect) {
        if (rect == null || !rect.enabled) {
            return mask;
        }
        int maxX = Math.min(FACE_PIXELS, rect.x + rect.width);
        int maxY = Math.min(FACE_PIXELS, rect.y + rect.height);
        for (int y = Math.max(0, rect.y); y < maxY; y++) {
            for (int x = Math.max(0, rect.x); x < maxX; x++) {
                mask |= 1L << bitIndex(x, y);
            }
        }
        return mask;
    }

    /**
     * Clamps the origin to 0..7 and the size to 1..8, then trims the size so the rectangle ends
     * inside the grid; for example, x = 6 with width = 5 becomes width 2.
     */
    private static EyeRect sanitizeEye(EyeRect raw, boolean left) {
        EyeRect result = raw == null ? (left ? EyeRect.defaultLeft() : EyeRect.defaultRight()) : raw.copy();
        result.x = clamp(result.x, 0, FACE_PIXELS - 1);
        result.y = clamp(result.y, 0, FACE_PIXELS - 1);
        result.width = clamp(result.width, 1, FACE_PIXELS);
        result.height = clamp(result.height, 1, FACE_PIXELS);
        if (result.x + result.width > FACE_PIXELS) {
            result.width = FACE_PIXELS - result.x;
        }
        if (result.y + result.height > FACE_PIXELS) {
            result.height = FACE_PIXELS - result.y;
        }
        result.width = Math.max(1, result.width);
        result.height = Math.max(1, result.height);
        return result;
    }

    /**
     * Any JSON primitive is converted by Gson; an absent key, a JSON null, an object or an array
     * gives the fallback.
     */
    private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    /**
     * A primitive that Gson cannot turn into an int, such as a non-numeric string, throws from
     * getAsInt instead of falling back.
     */
    private static int readInt(JsonObject json, String key, int fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    private static long readLong(JsonObject json, String key, long fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsLong() : fallback;
    }

    private static boolean isValidCell(int x, int y) {
        return x >= 0 && x < FACE_PIXELS && y >= 0 && y < FACE_PIXELS;
    }

    /**
     * Row-major index in 0..63 for valid cells; (7, 7) maps to 63, which is the sign bit of the
     * long.
     */
    private static int bitIndex(int x, int y) {
        return y * FACE_PIXELS + x;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Rectangle in grid cells, with x and y as its top-left cell; applyRect sets every covered
     * cell when building a mask from it.
     */
    public static final class EyeRect {
        private static final String KEY_ENABLED = "enabled";
        private static final String KEY_X = "x";
        private static final String KEY_Y = "y";
        private static final String KEY_WIDTH = "width";
        private static final String KEY_HEIGHT = "height";

        public boolean enabled = true;
        public int x;
        public int y;
        public int width;
        public int height;

        public EyeRect copy() {
            EyeRect copy = new EyeRect();
            copy.enabled = enabled;
            copy.x = x;
            copy.y = y;
            copy.width = width;
            copy.height = height;
            return copy;
        }

        /**
         * Writes all five fields as they are, without clamping.
         */
        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_(KEY_ENABLED, enabled);
            tag.m_128405_(KEY_X, x);
            tag.m_128405_(KEY_Y, y);
            tag.m_128405_(KEY_WIDTH, width);
            tag.m_128405_(KEY_HEIGHT, height);
            return tag;
        }

        /**
         * Starts from the side's default and overwrites only the keys that are present, so a
         * partial tag keeps the default values for the rest.
         */
        private static EyeRect fromTag(CompoundTag tag, boolean left) {
            EyeRect rect = left ? defaultLeft() : defaultRight();
            if (tag == null) {
                return rect;
            }
            rect.enabled = !tag.m_128425_(KEY_ENABLED, 1) || tag.m_128471_(KEY_ENABLED);
            if (tag.m_128425_(KEY_X, 99)) rect.x = tag.m_128451_(KEY_X);
            if (tag.m_128425_(KEY_Y, 99)) rect.y = tag.m_128451_(KEY_Y);
            if (tag.m_128425_(KEY_WIDTH, 99)) rect.width = tag.m_128451_(KEY_WIDTH);
            if (tag.m_128425_(KEY_HEIGHT, 99)) rect.height = tag.m_128451_(KEY_HEIGHT);
            return rect;
        }

        /**
         * Missing or non-primitive keys keep the side's default values, and enabled falls back to
         * true.
         */
        private static EyeRect fromJson(JsonObject json, boolean left) {
            EyeRect rect = left ? defaultLeft() : defaultRight();
            if (json == null) {
                return rect;
            }
            rect.enabled = readBoolean(json, KEY_ENABLED, true);
            rect.x = readInt(json, KEY_X, rect.x);
            rect.y = readInt(json, KEY_Y, rect.y);
            rect.width = readInt(json, KEY_WIDTH, rect.width);
            rect.height = readInt(json, KEY_HEIGHT, rect.height);
            return rect;
        }

        /**
         * Covers columns 1..2 of rows 2..3.
         */
        private static EyeRect defaultLeft() {
            EyeRect rect = new EyeRect();
            rect.x = 1;
            rect.y = 2;
            rect.width = 2;
            rect.height = 2;
            return rect;
        }

        /**
         * Covers columns 5..6 of rows 2..3, mirroring the left eye across the grid.
         */
        private static EyeRect defaultRight() {
            EyeRect rect = new EyeRect();
            rect.x = 5;
            rect.y = 2;
            rect.width = 2;
            rect.height = 2;
            return rect;
        }
    }
}
