/*
 * Builds one 64x64 mask texture per player from a FaceOverlayProfile and caches it. Each enabled
 * profile pixel is painted opaque white into the 8x8 block at offset (8, 8), and every other pixel
 * is left as 0. getTexture reuses a player's registered texture while the serialized form of the
 * sanitized profile stays the same. When that form changes, it registers a new texture under the
 * same per-player name, stores it, and then closes the texture it replaced. clear closes every
 * cached texture and empties the map.
 */
package com.zaldevia.client;

import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class FaceOverlayTextureCache {
    private static final int SKIN_SIZE = 64;
    private static final int FACE_U = 8;
    private static final int FACE_V = 8;
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;
    private static final String TEXTURE_PREFIX = "face_overlay/";

    /**
     * Holds one entry per player UUID; each entry owns its DynamicTexture, which is closed when
     * the entry is replaced or cleared.
     */
    private static final Map<UUID, CacheEntry> CACHE = new ConcurrentHashMap<>();

    private FaceOverlayTextureCache() {
    }

    public static ResourceLocation getTexture(UUID playerId, FaceOverlayProfile profile) {
        if (playerId == null || profile == null) {
            return null;
        }

        // The signature is built from the sanitized profile, so two profiles that sanitize to the
        // same data share a cached texture.
        FaceOverlayProfile sanitized = FaceOverlayProfile.sanitize(profile);
        // Any change in the tag's string form forces a rebuild, even if the painted pixels would
        // come out the same.
        String signature = sanitized.toTag().toString();
        CacheEntry cached = CACHE.get(playerId);
        if (cached != null && cached.signature.equals(signature)) {
            return cached.textureLocation;
        }

        DynamicTexture texture = new DynamicTexture(createMaskImage(sanitized));

        // The name depends only on the player id, so a rebuild registers under the same location
        // as the texture it replaces.
        ResourceLocation textureLocation = Minecraft.m_91087_().m_91097_().m_118490_(
                "project_zaldevia/" + TEXTURE_PREFIX + playerId,
                texture
        );

        // The old texture is closed only after the new entry is in the map, so the map never
        // points at a closed texture.
        CacheEntry previous = CACHE.put(playerId, new CacheEntry(signature, textureLocation, texture));
        if (previous != null) {
            previous.texture.close();
        }
        return textureLocation;
    }

    public static void clear() {
        CACHE.values().forEach(entry -> entry.texture.close());
        CACHE.clear();
    }

    private static NativeImage createMaskImage(FaceOverlayProfile profile) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, SKIN_SIZE, SKIN_SIZE, false);

        // Every pixel is first set to 0, so a disabled profile returns a fully blank mask and an
        // enabled one is blank outside its painted pixels.
        for (int y = 0; y < SKIN_SIZE; y++) {
            for (int x = 0; x < SKIN_SIZE; x++) {
                image.m_84988_(x, y, 0);
            }
        }

        if (!profile.enabled) {
            return image;
        }

        // Only the 8x8 front face region of the skin layout is painted.
        for (int y = 0; y < FACE_V; y++) {
            for (int x = 0; x < FACE_U; x++) {
                if (!profile.isPixelEnabled(x, y)) {
                    continue;
                }
                // Profile pixel (0, 0) lands at image (8, 8), and (7, 7) lands at (15, 15).
                image.m_84988_(FACE_U + x, FACE_V + y, OPAQUE_WHITE);
            }
        }
        return image;
    }

    /**
     * Keeps the texture with its location so that the texture can be closed when the entry is
     * dropped.
     */
    private record CacheEntry(
            String signature,
            ResourceLocation textureLocation,
            DynamicTexture texture
    ) {
    }
}
