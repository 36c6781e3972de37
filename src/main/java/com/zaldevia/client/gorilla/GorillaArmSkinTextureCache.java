/*
 * Builds and caches per-player textures that put a player's skin onto a gorilla arm texture, and
 * falls back to the plain base texture whenever that fails. resolve takes a skin snapshot through
 * refreshSkin and loads the base and mask images. It passes their pixels and the layout mappings
 * to GorillaArmSkinComposer, then registers the result as a dynamic texture keyed by player,
 * textures, skin checksum, model, visibility and paint mask. composePreviewImage runs the same
 * composition but neither caches nor registers its result. Every public entry point synchronizes
 * on the class, so the four static maps are only touched under that lock.
 */
package com.zaldevia.client.gorilla;

import com.zaldevia.ZaldeviaMod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class GorillaArmSkinTextureCache {
    /**
     * Rechecks happen every 20 ticks at first, and every 200 once INITIAL_SKIN_CHECKS reloads in a
     * row have found the same pixels; warnings are limited to one per player per 100 ticks.
     */
    private static final int SKIN_REFRESH_TICKS = 20;
    private static final int STABLE_SKIN_REFRESH_TICKS = 200;
    private static final int INITIAL_SKIN_CHECKS = 20;
    private static final int SKIN_WARNING_INTERVAL_TICKS = 100;
    /**
     * Latest decoded skin per player, replaced only when a reload succeeds with a supported size.
     */
    private static final Map<UUID, SkinSnapshot> SKINS = new HashMap<>();
    /**
     * Tick of the last reload attempt per player, used to throttle retries while no snapshot
     * exists yet.
     */
    private static final Map<UUID, Integer> LAST_SKIN_ATTEMPTS = new HashMap<>();
    /**
     * Tick of the last logged warning per player, used for rate limiting.
     */
    private static final Map<UUID, Integer> LAST_SKIN_WARNINGS = new HashMap<>();
    /**
     * Registered composed textures; an entry is released through the texture manager before it is
     * removed, as clear and removeTextures do.
     */
    private static final Map<CacheKey, CacheEntry> TEXTURES = new HashMap<>();

    private GorillaArmSkinTextureCache() {
    }

    /**
     * Uses a visible skin and an empty paint mask, which hashes the same as a null mask in the
     * full overload.
     */
    public static synchronized ResourceLocation resolve(AbstractClientPlayer player, ResourceLocation originalTexture, ResourceLocation baseTexture) {
        return resolve(player, originalTexture, baseTexture, true, new byte[0]);
    }

    /**
     * Returns baseTexture unchanged when the player or base is null, the original is not a gorilla
     * arm texture, the skin is not ready, the sizes differ or composition throws. With the skin
     * hidden no snapshot is taken, and the key's skin checksum is 0.
     */
    public static synchronized ResourceLocation resolve(AbstractClientPlayer player, ResourceLocation originalTexture, ResourceLocation baseTexture, boolean playerSkinVisible, byte[] skinPaintMask) {
        if (player == null || baseTexture == null || !GorillaArmSkinLayout.isGorillaArmTexture(originalTexture)) {
            return baseTexture;
        }

        boolean slim = isSlimPlayerModel(player);
        SkinSnapshot skin = playerSkinVisible ? refreshSkin(player) : null;
        if (playerSkinVisible && skin == null) {
            warnSkinUnavailable(player, player.m_108560_(), "skin texture is not ready", null);
            return baseTexture;
        }
        int skinChecksum = skin == null ? 0 : skin.checksum();
        // A null mask is treated as empty, so null and empty masks share one cache entry.
        int paintMaskChecksum = Arrays.hashCode(skinPaintMask == null ? new byte[0] : skinPaintMask);
        // A change in skin pixels, model, visibility or mask gives a new key and therefore a new
        // composed texture; entries for a changed skin are released by refreshSkin.
        CacheKey key = new CacheKey(player.m_20148_(), originalTexture, baseTexture, skinChecksum, slim, playerSkinVisible, paintMaskChecksum);
        CacheEntry cached = TEXTURES.get(key);
        if (cached != null) {
            return cached.location();
        }

        NativeImage baseImage = null;
        NativeImage maskImage = null;
        try {
            // Both images are closed in the finally block whatever the outcome, including the
            // early return on a size mismatch.
            baseImage = loadTextureImage(baseTexture);
            maskImage = loadResourceTexture(originalTexture);
            // Composition works pixel for pixel, so the base and the mask must have equal
            // dimensions.
            if (baseImage.m_84982_() != maskImage.m_84982_() || baseImage.m_85084_() != maskImage.m_85084_()) {
                warnSkinUnavailable(player, player.m_108560_(), "base and mask texture sizes differ", null);
                return baseTexture;
            }

            int width = baseImage.m_84982_();
            int height = baseImage.m_85084_();
            int[] composedPixels = GorillaArmSkinComposer.compose(
                    readPixels(baseImage),
                    readPixels(maskImage),
                    width,
                    height,
                    skin == null ? null : skin.pixels(),
                    skin == null ? 0 : skin.width(),
                    skin == null ? 0 : skin.height(),
                    GorillaArmSkinLayout.mappings(originalTexture, slim),
                    playerSkinVisible,
                    skinPaintMask
            );
            // composedImage is not closed here because it becomes the DynamicTexture's image and
            // lives until that texture is released.
            NativeImage composedImage = createImage(width, height, composedPixels);

            DynamicTexture dynamicTexture = new DynamicTexture(composedImage);
            // The name joins the player id, the sanitized original texture and the key's hash in
            // unsigned hex, so it varies by player, by original texture and by key.
            String name = "project_zaldevia/gorilla_skin/" + player.m_20148_() + "/"
                    + sanitize(originalTexture) + "/" + Integer.toUnsignedString(key.hashCode(), 16);
            ResourceLocation location = Minecraft.m_91087_().m_91097_().m_118490_(name, dynamicTexture);
            CacheEntry entry = new CacheEntry(location, dynamicTexture);
            // Only successful results are cached, so a failed composition is retried on the next
            // call.
            TEXTURES.put(key, entry);
            return location;
        } catch (Exception exception) {
            // Failures are logged at most once per player per 100 ticks and are never cached.
            warnSkinUnavailable(player, player.m_108560_(), "texture composition failed", exception);
            return baseTexture;
        } finally {
            if (baseImage != null) {
                baseImage.close();
            }
            if (maskImage != null) {
                maskImage.close();
            }
        }
    }

    /**
     * Composes the same image as resolve for a caller-supplied baseImage, without caching or
     * registering it. The caller owns baseImage, which is not closed here, and the returned image.
     * Any failure gives null instead of a fallback, and a size mismatch is not logged.
     */
    public static synchronized NativeImage composePreviewImage(AbstractClientPlayer player, ResourceLocation originalTexture, NativeImage baseImage, boolean playerSkinVisible, byte[] skinPaintMask) {
        if (player == null || baseImage == null || !GorillaArmSkinLayout.isGorillaArmTexture(originalTexture)) {
            return null;
        }

        boolean slim = isSlimPlayerModel(player);
        SkinSnapshot skin = playerSkinVisible ? refreshSkin(player) : null;
        if (playerSkinVisible && skin == null) {
            warnSkinUnavailable(player, player.m_108560_(), "skin texture is not ready for preview", null);
            return null;
        }
        try (NativeImage maskImage = loadResourceTexture(originalTexture)) {
            if (baseImage.m_84982_() != maskImage.m_84982_() || baseImage.m_85084_() != maskImage.m_85084_()) {
                return null;
            }
            int width = baseImage.m_84982_();
            int height = baseImage.m_85084_();
            int[] composedPixels = GorillaArmSkinComposer.compose(
                    readPixels(baseImage),
                    readPixels(maskImage),
                    width,
                    height,
                    skin == null ? null : skin.pixels(),
                    skin == null ? 0 : skin.width(),
                    skin == null ? 0 : skin.height(),
                    GorillaArmSkinLayout.mappings(originalTexture, slim),
                    playerSkinVisible,
                    skinPaintMask
            );
            return createImage(width, height, composedPixels);
        } catch (Exception exception) {
            ZaldeviaMod.LOGGER.debug("Failed to compose Gorilla Arms painting preview", exception);
            return null;
        }
    }

    /**
     * Releases every registered texture and forgets all snapshots and throttle ticks, so the next
     * resolve for any player reloads that player's skin from scratch.
     */
    public static synchronized void clear() {
        TEXTURES.values().forEach(GorillaArmSkinTextureCache::releaseTexture);
        TEXTURES.clear();
        SKINS.clear();
        LAST_SKIN_ATTEMPTS.clear();
        LAST_SKIN_WARNINGS.clear();
    }

    /**
     * Drops only this player's composed textures and keeps its skin snapshot and throttle ticks,
     * so the next resolve recomposes from the cached skin; a null id is ignored.
     */
    public static synchronized void invalidate(UUID playerId) {
        if (playerId != null) {
            removeTextures(playerId);
        }
    }

    /**
     * Reuses the player's snapshot while it is fresh and reloads it otherwise. Returns null when
     * no snapshot exists and the load is throttled, fails or finds an unsupported size.
     */
    private static SkinSnapshot refreshSkin(AbstractClientPlayer player) {
        UUID playerId = player.m_20148_();
        ResourceLocation skinLocation = player.m_108560_();
        SkinSnapshot current = SKINS.get(playerId);
        int tick = player.f_19797_;
        // Once the skin has stayed the same for a while, check it less often.
        int refreshInterval = current != null && current.unchangedChecks() >= INITIAL_SKIN_CHECKS
                ? STABLE_SKIN_REFRESH_TICKS
                : SKIN_REFRESH_TICKS;
        // A snapshot is reused only if the skin location is the same and the last check falls
        // within the interval; a tick earlier than the stored one forces a reload. Example:
        // checked at tick 100 with fewer than 20 unchanged checks, calls through tick 119 reuse it
        // and tick 120 reloads.
        if (current != null
                && current.location().equals(skinLocation)
                && tick - current.checkedAtTick() >= 0
                && tick - current.checkedAtTick() < refreshInterval) {
            return current;
        }

        Integer lastAttempt = LAST_SKIN_ATTEMPTS.get(playerId);
        // With no snapshot yet, a new attempt is made at most once per 20 ticks, so a skin that is
        // still loading is not read on every call.
        if (current == null && lastAttempt != null
                && tick - lastAttempt >= 0
                && tick - lastAttempt < SKIN_REFRESH_TICKS) {
            return null;
        }
        // The attempt is recorded before loading, so a failed load also counts toward the
        // throttle.
        LAST_SKIN_ATTEMPTS.put(playerId, tick);

        try (NativeImage image = loadTextureImage(skinLocation)) {
            SkinImage skinImage = normalizeSkinImage(image);
            if (skinImage == null) {
                warnSkinUnavailable(player, skinLocation, "unsupported skin dimensions " + image.m_84982_() + "x" + image.m_85084_(), null);
                // An unsupported size keeps the old snapshot, or null, and leaves SKINS untouched.
                return current;
            }
            int[] pixels = skinImage.pixels();
            int checksum = Arrays.hashCode(pixels);
            // A reload counts as unchanged only with the same location and pixel hash; the counter
            // then grows by one and the check tick moves forward, and otherwise the counter
            // restarts at 0.
            boolean unchanged = current != null
                    && current.location().equals(skinLocation)
                    && current.checksum() == checksum;
            SkinSnapshot next = new SkinSnapshot(
                    skinLocation,
                    skinImage.width(),
                    skinImage.height(),
                    pixels,
                    checksum,
                    tick,
                    unchanged ? current.unchangedChecks() + 1 : 0
            );
            // A changed skin makes every composed texture of this player stale, so they are
            // released before the new snapshot is stored.
            if (!unchanged) {
                removeTextures(playerId);
            }
            SKINS.put(playerId, next);
            return next;
        } catch (Exception exception) {
            // Only a failing first load warns; later refresh failures keep the previous snapshot
            // and log at debug level.
            if (current == null) {
                warnSkinUnavailable(player, skinLocation, "skin texture download failed", exception);
            } else {
                ZaldeviaMod.LOGGER.debug("Gorilla Arms player skin refresh is not available yet for {}", playerId, exception);
            }
            return current;
        }
    }

    private static void removeTextures(UUID playerId) {
        // The iterator's remove is used because entries are deleted while the map is being walked.
        Iterator<Map.Entry<CacheKey, CacheEntry>> iterator = TEXTURES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CacheKey, CacheEntry> entry = iterator.next();
            if (entry.getKey().playerId().equals(playerId)) {
                releaseTexture(entry.getValue());
                iterator.remove();
            }
        }
    }

    private static void releaseTexture(CacheEntry entry) {
        // Frees the texture registered under this location; the caller still has to remove the
        // entry from TEXTURES.
        Minecraft.m_91087_().m_91097_().m_118513_(entry.location());
    }

    /**
     * Tries the resource packs first, and when that resource is missing or unreadable it falls
     * back to reading the uploaded texture.
     */
    private static NativeImage loadTextureImage(ResourceLocation location) throws IOException {
        try {
            return loadResourceTexture(location);
        } catch (IOException ignored) {
            return downloadTexture(location);
        }
    }

    // Reads an already uploaded texture back from the GPU (GL_TEXTURE_2D, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT).
    private static NativeImage downloadTexture(ResourceLocation location) {
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(location);
        texture.m_117966_();
        int width = GlStateManager._getTexLevelParameter(3553, 0, 4096);
        int height = GlStateManager._getTexLevelParameter(3553, 0, 4097);
        // A texture without an allocated image reports a size of zero, and throwing here sends the
        // caller down its failure path.
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Texture has no allocated GPU image: " + location);
        }

        NativeImage image = new NativeImage(NativeImage.Format.RGBA, width, height, false);
        image.m_85045_(0, false);
        return image;
    }

    /**
     * Throws IOException when the resource manager has no such resource, which is what triggers
     * the fallback in loadTextureImage; the stream is closed after decoding.
     */
    private static NativeImage loadResourceTexture(ResourceLocation location) throws IOException {
        Resource resource = Minecraft.m_91087_().m_91098_().m_213713_(location)
                .orElseThrow(() -> new IOException("Missing texture resource " + location));
        try (InputStream stream = resource.m_215507_()) {
            return NativeImage.m_85058_(stream);
        }
    }

    /**
     * Flattens the image row by row, so pixel (x, y) lands at index y * width + x; for example (3,
     * 2) in a 64-wide image goes to 131. createImage writes pixels back in the same order.
     */
    private static int[] readPixels(NativeImage image) {
        int[] pixels = new int[image.m_84982_() * image.m_85084_()];
        for (int y = 0; y < image.m_85084_(); y++) {
            for (int x = 0; x < image.m_84982_(); x++) {
                pixels[y * image.m_84982_() + x] = image.m_84985_(x, y);
            }
        }
        return pixels;
    }

    private static NativeImage createImage(int width, int height, int[] pixels) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.m_84988_(x, y, pixels[y * width + x]);
            }
        }
        return image;
    }

    /**
     * Requires a skin at least 64 wide and 32 high, and uses any skin with 64 or more rows as it
     * is. A shorter skin must be exactly twice as wide as it is high, with a width that is a
     * multiple of 64; otherwise the result is null.
     */
    static SkinImage normalizeSkinImage(NativeImage image) {
        int width = image.m_84982_();
        int height = image.m_85084_();
        if (width < 64 || height < 32) {
            return null;
        }
        if (height >= 64) {
            return new SkinImage(width, height, readPixels(image));
        }
        if (height * 2 != width || width % 64 != 0) {
            return null;
        }

        // Legacy 2:1 skin: expand to a square layout and fill the left arm area from the right arm.
        int[] normalizedPixels = new int[width * width];
        int[] legacyPixels = readPixels(image);
        for (int y = 0; y < height; y++) {
            System.arraycopy(legacyPixels, y * width, normalizedPixels, y * width, width);
        }
        int scale = width / 64;
        copyLegacySkinRegion(normalizedPixels, width, scale, 40, 16, 16, 16, 32, 48);
        return new SkinImage(width, width, normalizedPixels);
    }

    /**
     * Copies a rectangle given in 64-pixel skin units, multiplied by scale, row by row within the
     * same array. In its one use the source and destination blocks do not overlap.
     */
    private static void copyLegacySkinRegion(int[] pixels, int textureWidth, int scale, int sourceU, int sourceV, int width, int height, int destinationU, int destinationV) {
        int sourceX = sourceU * scale;
        int sourceY = sourceV * scale;
        int destinationX = destinationU * scale;
        int destinationY = destinationV * scale;
        int copyWidth = width * scale;
        int copyHeight = height * scale;
        for (int y = 0; y < copyHeight; y++) {
            System.arraycopy(
                    pixels,
                    (sourceY + y) * textureWidth + sourceX,
                    pixels,
                    (destinationY + y) * textureWidth + destinationX,
                    copyWidth
            );
        }
    }

    /**
     * Turns the namespace and the path into one path segment; for example, namespace "a" with path
     * "b/c.png" gives "a_b_c.png".
     */
    private static String sanitize(ResourceLocation location) {
        return (location.m_135827_() + "_" + location.m_135815_()).replace('/', '_');
    }

    /**
     * True only when the model name equals "slim"; any other value, including null, selects the
     * wide model.
     */
    private static boolean isSlimPlayerModel(AbstractClientPlayer player) {
        return player != null && "slim".equals(player.m_108564_());
    }

    /**
     * Logs at most one warning per player within 100 ticks, and a tick earlier than the last
     * warning allows a new one; a null player logs nothing.
     */
    private static void warnSkinUnavailable(AbstractClientPlayer player, ResourceLocation skinLocation, String reason, Exception exception) {
        if (player == null) {
            return;
        }

        UUID playerId = player.m_20148_();
        int tick = player.f_19797_;
        Integer lastWarning = LAST_SKIN_WARNINGS.get(playerId);
        if (lastWarning != null
                && tick - lastWarning >= 0
                && tick - lastWarning < SKIN_WARNING_INTERVAL_TICKS) {
            return;
        }
        LAST_SKIN_WARNINGS.put(playerId, tick);

        if (exception == null) {
            ZaldeviaMod.LOGGER.warn(
                    "Gorilla Arms could not apply the player skin for {} ({}): {}",
                    player.m_36316_().getName(),
                    skinLocation,
                    reason
            );
        } else {
            ZaldeviaMod.LOGGER.warn(
                    "Gorilla Arms could not apply the player skin for {} ({}): {}",
                    player.m_36316_().getName(),
                    skinLocation,
                    reason,
                    exception
            );
        }
    }

    /**
     * pixels holds the normalized skin, checksum is its Arrays.hashCode, and checkedAtTick and
     * unchangedChecks set the refresh interval.
     */
    private record SkinSnapshot(ResourceLocation location, int width, int height, int[] pixels, int checksum, int checkedAtTick, int unchangedChecks) {
    }

    record SkinImage(int width, int height, int[] pixels) {
    }

    /**
     * Holds hashes of the skin pixels and the paint mask rather than the arrays themselves, so
     * record equality compares content hashes instead of array identity.
     */
    private record CacheKey(UUID playerId, ResourceLocation originalTexture, ResourceLocation baseTexture, int skinChecksum, boolean slim, boolean playerSkinVisible, int paintMaskChecksum) {
    }

    /**
     * Keeps the registered location, which is used both for lookups and for release.
     */
    private record CacheEntry(ResourceLocation location, DynamicTexture texture) {
    }
}
