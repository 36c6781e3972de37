/*
 * Maps an asset and paint profile to a texture location. Painted PNG data is uploaded as a dynamic
 * texture once per distinct content and reused from a static cache. Lookups fall through in order:
 * no asset gives null, and an invalid or null profile gives the asset's texture. A hidden profile
 * gives a shared 1×1 texture, and an unpainted key or unreadable PNG gives the asset's texture for
 * that key. clear closes every uploaded texture, including the 1×1 one.
 */
package com.zaldevia.client.painting;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class CyberwarePaintTextureCache {
	private static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
	private static CacheEntry transparent;

	private CyberwarePaintTextureCache() {
	}

	public static ResourceLocation getTexture(CyberwarePaintAsset asset, CyberwarePaintProfile profile) {
		// A null asset passes key "base" and then returns null anyway.
		return getTexture(asset, profile, asset == null ? "base" : asset.defaultTextureKey());
	}

	public static ResourceLocation getTexture(CyberwarePaintAsset asset, CyberwarePaintProfile profile,
			String textureKey) {
		if (asset == null || profile == null || !profile.isValidFor(asset)) {
			return asset == null ? null : asset.texture();
		}

		String sanitizedKey = CyberwarePaintProfile.sanitizeTextureKey(textureKey);

		if (!profile.visible()) {
			return getTransparentTexture();
		}

		if (!profile.hasTexture(sanitizedKey)) {
			return asset.textureForKey(sanitizedKey);
		}

		byte[] pngBytes = profile.pngBytes(sanitizedKey);
		// The key includes a hash of the PNG bytes, so new paint data makes a new entry; older
		// entries stay cached until clear.
		String key = asset.itemId() + ":" + sanitizedKey + ":" + Integer.toHexString(Arrays.hashCode(pngBytes));
		CacheEntry cached = CACHE.get(key);
		if (cached != null) {
			return cached.location;
		}

		try {
			NativeImage image = NativeImage.m_271751_(pngBytes);
			DynamicTexture texture = new DynamicTexture(image);
			ResourceLocation location = Minecraft.m_91087_().m_91097_()
					.m_118490_("project_zaldevia/cyberware_paint/" + sanitizeKey(key), texture);
			CacheEntry entry = new CacheEntry(location, texture);
			// A previous entry here means the same key was filled between the get and the put; its
			// texture is closed so only one remains.
			CacheEntry previous = CACHE.put(key, entry);
			if (previous != null) {
				previous.texture.close();
			}
			return location;
		} catch (IOException exception) {
			ZaldeviaMod.LOGGER.warn("Failed to read cyberware paint texture {} for {}", sanitizedKey, asset.itemId(), exception);
			return asset.textureForKey(sanitizedKey);
		}
	}

	public static ResourceLocation getTransparentTexture() {
		CacheEntry current = transparent;
		if (current != null) {
			return current.location;
		}

		NativeImage image = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
		image.m_84988_(0, 0, 0);
		DynamicTexture texture = new DynamicTexture(image);
		ResourceLocation location = Minecraft.m_91087_().m_91097_()
				.m_118490_("project_zaldevia/cyberware_paint/transparent", texture);
		transparent = new CacheEntry(location, texture);
		return location;
	}

	public static void clear() {
		CACHE.values().forEach(entry -> entry.texture.close());
		CACHE.clear();
		if (transparent != null) {
			transparent.texture.close();
			transparent = null;
		}
	}

	private static String sanitizeKey(String key) {
		// Makes the key usable in a texture path, for example "arm:base:1f" becomes "arm_base_1f".
		return key.replace(':', '_').replace('/', '_');
	}

	private record CacheEntry(ResourceLocation location, DynamicTexture texture) {
	}
}
