package com.zaldevia.client.painting;

import com.zaldevia.client.gorilla.GorillaArmSkinLayout;
import com.zaldevia.client.gorilla.GorillaArmSkinTextureCache;
import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.zaldevia.paint.CyberwarePaintRegistry;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side copy of the paint profiles each player has installed, keyed by player UUID, as the
 * server last synced them.
 */
public final class CyberwarePaintClientState {
    /**
     * Values are immutable copies, so readers never see a list change while they use it.
     */
    private static final Map<UUID, List<CyberwarePaintProfile>> PROFILES = new ConcurrentHashMap<>();

    private CyberwarePaintClientState() {
    }

    public static void applySyncedProfiles(UUID playerId, List<CyberwarePaintProfile> profiles) {
        if (playerId == null) {
            return;
        }
        // An empty sync means the player has no paint left, so the entry is dropped, as on the
        // server.
        if (profiles == null || profiles.isEmpty()) {
            PROFILES.remove(playerId);
        } else {
            // List.copyOf throws on a null element, so a list containing null is not stored.
            PROFILES.put(playerId, List.copyOf(profiles));
        }
    }

    /**
     * Returns the painted texture when the player has a profile for the asset that owns the
     * original texture; any other texture, or a player without paint, keeps the original.
     */
    public static ResourceLocation resolveTexture(@Nullable AbstractClientPlayer player, ResourceLocation original) {
        if (player == null || original == null) {
            return original;
        }
        Optional<CyberwarePaintAsset> asset = CyberwarePaintRegistry.findByTexture(original);
        // Only the first profile for an asset counts; a later duplicate in the synced list is
        // ignored.
        Optional<CyberwarePaintProfile> profile = asset.flatMap(found -> findProfile(player, found.itemId()));
        if (profile.isEmpty()) {
            // Unpainted gorilla arms still get the player's skin composed in.
            return GorillaArmSkinLayout.isGorillaArmTexture(original)
                    ? GorillaArmSkinTextureCache.resolve(player, original, original)
                    : original;
        }
        // Alias textures have no paint key of their own; only a hidden profile changes them.
        Optional<String> textureKey = asset.get().paintTextureKey(original);
        if (textureKey.isEmpty()) {
            // A hidden profile swaps even alias textures for the transparent texture.
            return profile.get().visible() ? original : CyberwarePaintTextureCache.getTransparentTexture();
        }
        ResourceLocation painted = CyberwarePaintTextureCache.getTexture(asset.get(), profile.get(), textureKey.get());
        // Hidden profiles and non-gorilla textures return the paint cache result directly. Only
        // visible gorilla arms get the skin composed over the paint.
        if (!profile.get().visible() || !GorillaArmSkinLayout.isGorillaArmTexture(original)) {
            return painted;
        }
        // The skin mask is looked up per texture key, so each painted gorilla texture can mask the
        // skin differently.
        return GorillaArmSkinTextureCache.resolve(player, original, painted,
                profile.get().playerSkinVisible(), profile.get().skinPaintMask(textureKey.get()));
    }

    /**
     * Hidden cyberware must not leave a hole: when any installed profile of the entity is hidden,
     * the body parts the cyberware would cover are shown again.
     */
    public static boolean shouldRevealHiddenBodyParts(@Nullable LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // Looks up the same per-player lists that applySyncedProfiles stores. A player never
        // synced has none and reveals nothing.
        List<CyberwarePaintProfile> profiles = PROFILES.getOrDefault(entity.m_20148_(), List.of());
        return profiles.stream().anyMatch(profile -> !profile.visible());
    }

    /**
     * Visible unless the entity has a synced profile for the asset that hides it.
     */
    public static boolean isAssetVisible(@Nullable Entity entity, ResourceLocation assetId) {
        if (entity == null) {
            return true;
        }
        // No synced profile for the asset counts as visible.
        return findProfile(entity, assetId).map(CyberwarePaintProfile::visible).orElse(true);
    }

    private static Optional<CyberwarePaintProfile> findProfile(Entity entity, ResourceLocation assetId) {
        List<CyberwarePaintProfile> profiles = PROFILES.getOrDefault(entity.m_20148_(), List.of());
        return profiles.stream().filter(profile -> assetId.equals(profile.assetId())).findFirst();
    }
}
