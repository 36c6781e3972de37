/*
 * Describes how one cyberware item is modelled and textured for painting: its main model, texture
 * and animation, its texture size, the preview parts to draw, and which texture maps to which
 * paint texture key. Every constructor ends in the compact canonical one, which fills defaults
 * from the main model and texture and makes the collections unmodifiable. As a result, the lookup
 * methods can rely on previewParts and paintTextureKeysByTexture never being empty. The key
 * lookups run through CyberwarePaintProfile.sanitizeTextureKey, so stored keys and queried keys
 * are compared in the same form.
 */
package com.zaldevia.paint;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record CyberwarePaintAsset(
        ResourceLocation itemId,
        ResourceLocation model,
        ResourceLocation texture,
        ResourceLocation animation,
        int textureWidth,
        int textureHeight,
        List<ResourceLocation> previewModels,
        List<CyberwarePaintPreviewPart> previewParts,
        Map<ResourceLocation, String> paintTextureKeysByTexture,
        List<String> animations
) {
    /**
     * Single-model form: one preview part for the main model and a single mapping from the main
     * texture to base.
     */
    public CyberwarePaintAsset(
            ResourceLocation itemId,
            ResourceLocation model,
            ResourceLocation texture,
            ResourceLocation animation,
            int textureWidth,
            int textureHeight,
            List<String> animations
    ) {
        this(
                itemId,
                model,
                texture,
                animation,
                textureWidth,
                textureHeight,
                List.of(model),
                List.of(new CyberwarePaintPreviewPart(model)),
                Map.of(texture, "base"),
                animations
        );
    }

    public CyberwarePaintAsset {
        // previewModels is reassigned first, so normalizePreviewParts below receives the non-empty
        // normalized list rather than the caller's argument.
        previewModels = previewModels == null || previewModels.isEmpty() ? List.of(model) : List.copyOf(previewModels);
        previewParts = normalizePreviewParts(model, previewModels, previewParts);
        paintTextureKeysByTexture = normalizePaintTextureKeys(texture, paintTextureKeysByTexture);
        animations = animations == null ? List.of() : List.copyOf(animations);
    }

    /**
     * Multi-model form: one default preview part is built per model, falling back to the main
     * model when the list is null or empty.
     */
    public CyberwarePaintAsset(
            ResourceLocation itemId,
            ResourceLocation model,
            ResourceLocation texture,
            ResourceLocation animation,
            int textureWidth,
            int textureHeight,
            List<ResourceLocation> previewModels,
            List<String> animations
    ) {
        this(
                itemId,
                model,
                texture,
                animation,
                textureWidth,
                textureHeight,
                previewModels,
                defaultPreviewParts(previewModels == null || previewModels.isEmpty() ? List.of(model) : previewModels),
                Map.of(texture, "base"),
                animations
        );
    }

    /**
     * Returns an empty Optional when the texture has no paint key mapping.
     */
    public Optional<String> paintTextureKey(ResourceLocation originalTexture) {
        return Optional.ofNullable(paintTextureKeysByTexture.get(originalTexture));
    }

    public List<String> paintTextureKeys() {
        // Duplicate keys collapse while keeping first-seen order; for example, {a: base, b: base,
        // c: glow} gives [base, glow].
        return paintTextureKeysByTexture.values().stream().distinct().toList();
    }

    public String defaultTextureKey() {
        if (!previewParts.isEmpty()) {
            return previewParts.get(0).textureKey();
        }
        return "base";
    }

    /**
     * Reverse lookup by linear scan: the first texture in map order whose key equals the sanitized
     * argument wins, and an unknown key falls back to the main texture.
     */
    public ResourceLocation textureForKey(String textureKey) {
        String sanitized = CyberwarePaintProfile.sanitizeTextureKey(textureKey);
        for (Map.Entry<ResourceLocation, String> entry : paintTextureKeysByTexture.entrySet()) {
            if (entry.getValue().equals(sanitized)) {
                return entry.getKey();
            }
        }
        return texture;
    }

    private static List<CyberwarePaintPreviewPart> normalizePreviewParts(
            ResourceLocation fallbackModel,
            List<ResourceLocation> previewModels,
            List<CyberwarePaintPreviewPart> previewParts
    ) {
        // Explicit parts take priority; previewModels matter only when no parts were given.
        if (previewParts != null && !previewParts.isEmpty()) {
            return List.copyOf(previewParts);
        }
        List<ResourceLocation> models = previewModels == null || previewModels.isEmpty()
                ? List.of(fallbackModel)
                : previewModels;
        return defaultPreviewParts(models);
    }

    private static List<CyberwarePaintPreviewPart> defaultPreviewParts(List<ResourceLocation> previewModels) {
        return previewModels.stream()
                .map(CyberwarePaintPreviewPart::new)
                .toList();
    }

    private static Map<ResourceLocation, String> normalizePaintTextureKeys(
            ResourceLocation fallbackTexture,
            Map<ResourceLocation, String> paintTextureKeys
    ) {
        // A null or empty map yields the single mapping from the main texture to base.
        if (paintTextureKeys == null || paintTextureKeys.isEmpty()) {
            return Map.of(fallbackTexture, "base");
        }
        LinkedHashMap<ResourceLocation, String> normalized = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, String> entry : paintTextureKeys.entrySet()) {
            // Entries with a null texture are dropped, and if that removes every entry, the
            // fallback mapping is used instead.
            if (entry.getKey() != null) {
                normalized.put(entry.getKey(), CyberwarePaintProfile.sanitizeTextureKey(entry.getValue()));
            }
        }
        return normalized.isEmpty()
                ? Map.of(fallbackTexture, "base")
                : Collections.unmodifiableMap(new LinkedHashMap<>(normalized));
    }
}
