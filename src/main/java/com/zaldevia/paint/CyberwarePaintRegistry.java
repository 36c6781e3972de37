/*
 * Keeps a fixed table of paintable cyberware items, filled once in a static initializer, and
 * answers lookups by item id, by item stack and by texture location. Each registration builds a
 * CyberwarePaintAsset from a model, a texture, an animation file, a texture size and animation
 * names, all resolved in the project_zaldevia namespace. Each asset is then indexed twice: by item
 * id, and by its main texture, each per-key paint texture and any alias texture.
 * CyberwarePaintProfile calls find to fetch the asset it validates against.
 */
package com.zaldevia.paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CyberwarePaintRegistry {
    /**
     * Item id to asset; a second registration under the same id replaces the first.
     */
    private static final Map<ResourceLocation, CyberwarePaintAsset> BY_ITEM = new LinkedHashMap<>();
    /**
     * Texture location to asset, so a texture can be traced back to the item that owns it; several
     * textures can point at one asset.
     */
    private static final Map<ResourceLocation, CyberwarePaintAsset> BY_TEXTURE = new LinkedHashMap<>();

    static {
        // gorilla_arms is the only item here with preview parts and per-key paint textures: its
        // two textures get the keys left and right, and the left preview part is turned 180
        // degrees.
        register("gorilla_arms", "geo/gorilla_arm_left.geo.json",
                "textures/models/gorilla_arm_texture.png",
                "animations/gorilla_arms.animation.json",
                128, 128,
                previewParts(
                        previewPart("geo/gorilla_arm_left.geo.json", "left", 180f),
                        previewPart("geo/gorilla_arm_right.geo.json", "right", 0f)
                ),
                paintTextures(
                        paintTexture("textures/models/gorilla_arm_texture.png", "left"),
                        paintTexture("textures/models/gorilla_arm_right_texture.png", "right")
                ),
                "idle", "active");
        // Aliases must come after their item's register call, because registerTextureAlias looks
        // the item up in BY_ITEM and does nothing when it is missing.
        registerTextureAlias("textures/models/gorilla_arm_texture_electric.png", "gorilla_arms");
        registerTextureAlias("textures/models/gorilla_arm_right_texture_electric.png", "gorilla_arms");
        register("blood_pump", "geo/blood_pump_model.geo.json",
                "textures/models/blood_pump.png",
                "animations/blood_pump_model.animation.json",
                128, 128,
                "animation.unknown.idle", "animation.unknown.inject", "animation.unknown.regen");
        register("fortified_ankles", "geo/fortified_ankles_model.geo.json",
                "textures/models/fortified_ankles_texture.png",
                "animations/fortified_ankles_model.animation.json",
                16, 16,
                "animation.fortified_ankles.idle", "animation.fortified_ankles.charge", "animation.fortified_ankles.jump");
        register("reinforced_tendons", "geo/reinforced_tendons_model.geo.json",
                "textures/models/reinforced_tendons_texture.png",
                "animations/reinforced_tendons_model.animation.json",
                16, 16,
                "animation.reinforced_tendons.idle");
        register("inmunosupresores", "geo/inmunosupresion.geo.json",
                "textures/models/inmusupresion_texture.png",
                "animations/ripperdoc.animation.json",
                16, 16,
                "animation.ripperdoc.idle");
        // The sandevistan variants share one model and one animation file but each has its own
        // texture, so each gets its own BY_TEXTURE entry.
        register("sandevistan_apogee", "geo/sandevistan_model.geo.json",
                "textures/models/sandevistan_apogee_texture.png",
                "animations/ripperdoc.animation.json",
                32, 32,
                "animation.ripperdoc.idle");
        register("sandevistan_dynalar", "geo/sandevistan_model.geo.json",
                "textures/models/sandevistan_dynalar_texture.png",
                "animations/ripperdoc.animation.json",
                32, 32,
                "animation.ripperdoc.idle");
        register("sandevistan_falcon", "geo/sandevistan_model.geo.json",
                "textures/models/sandevistan_falcon_texture.png",
                "animations/ripperdoc.animation.json",
                32, 32,
                "animation.ripperdoc.idle");
        register("sandevistan_warp_dancer", "geo/sandevistan_model.geo.json",
                "textures/models/sandevistan_warp_dancer_texture.png",
                "animations/ripperdoc.animation.json",
                32, 32,
                "animation.ripperdoc.idle");
        register("sandevistan_zetatech", "geo/sandevistan_model.geo.json",
                "textures/models/sandevistan_zetatech_texture.png",
                "animations/ripperdoc.animation.json",
                32, 32,
                "animation.ripperdoc.idle");
    }

    private CyberwarePaintRegistry() {
    }

    /**
     * Resolves the stack's item to its id through BuiltInRegistries and looks that id up; empty
     * stacks and items that were never registered give empty.
     */
    public static Optional<CyberwarePaintAsset> find(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return Optional.empty();
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return Optional.ofNullable(BY_ITEM.get(id));
    }

    public static Optional<CyberwarePaintAsset> find(ResourceLocation itemId) {
        return Optional.ofNullable(BY_ITEM.get(itemId));
    }

    /**
     * Matches the main texture, the per-key paint textures and the aliases, as indexed by putAsset
     * and registerTextureAlias.
     */
    public static Optional<CyberwarePaintAsset> findByTexture(ResourceLocation texture) {
        return Optional.ofNullable(BY_TEXTURE.get(texture));
    }

    /**
     * A stack is paintable exactly when its item has a registered asset.
     */
    public static boolean isPaintable(ItemStack stack) {
        return find(stack).isPresent();
    }

    private static void register(String itemPath, String modelPath, String texturePath, String animationPath,
                                 int textureWidth, int textureHeight, String... animations) {
        ResourceLocation itemId = resource(itemPath);
        CyberwarePaintAsset asset = new CyberwarePaintAsset(itemId, resource(modelPath), resource(texturePath),
                resource(animationPath), textureWidth, textureHeight, List.of(animations));
        putAsset(itemId, asset);
    }

    private static void register(String itemPath, String modelPath, String texturePath, String animationPath,
                                 int textureWidth, int textureHeight, List<ResourceLocation> previewModels,
                                 String... animations) {
        ResourceLocation itemId = resource(itemPath);
        CyberwarePaintAsset asset = new CyberwarePaintAsset(itemId, resource(modelPath), resource(texturePath),
                resource(animationPath), textureWidth, textureHeight, previewModels, List.of(animations));
        putAsset(itemId, asset);
    }

    /**
     * Derives the preview model list from the parts in the same order, so the two lists the asset
     * receives stay aligned.
     */
    private static void register(String itemPath, String modelPath, String texturePath, String animationPath,
                                 int textureWidth, int textureHeight, List<CyberwarePaintPreviewPart> previewParts,
                                 Map<ResourceLocation, String> paintTextureKeys, String... animations) {
        ResourceLocation itemId = resource(itemPath);
        CyberwarePaintAsset asset = new CyberwarePaintAsset(itemId, resource(modelPath), resource(texturePath),
                resource(animationPath), textureWidth, textureHeight,
                previewParts.stream().map(CyberwarePaintPreviewPart::model).toList(), previewParts, paintTextureKeys,
                List.of(animations));
        putAsset(itemId, asset);
    }

    /**
     * Later registrations overwrite earlier ones that use the same item id or texture, so two
     * assets sharing a texture leave BY_TEXTURE pointing at the last one.
     */
    private static void putAsset(ResourceLocation itemId, CyberwarePaintAsset asset) {
        BY_ITEM.put(itemId, asset);
        BY_TEXTURE.put(asset.texture(), asset);
        for (ResourceLocation texture : asset.paintTextureKeysByTexture().keySet()) {
            BY_TEXTURE.put(texture, asset);
        }
    }

    private static List<ResourceLocation> previewModels(String... modelPaths) {
        List<ResourceLocation> models = new ArrayList<>();
        for (String modelPath : modelPaths) {
            models.add(resource(modelPath));
        }
        return List.copyOf(models);
    }

    private static List<CyberwarePaintPreviewPart> previewParts(CyberwarePaintPreviewPart... parts) {
        return List.of(parts);
    }

    /**
     * Wraps a model with its texture key and yaw offset; the two remaining values are always 0
     * here.
     */
    private static CyberwarePaintPreviewPart previewPart(String modelPath, String textureKey, float yawOffsetDegrees) {
        return new CyberwarePaintPreviewPart(resource(modelPath), textureKey, yawOffsetDegrees, 0f, 0f);
    }

    @SafeVarargs
    private static Map<ResourceLocation, String> paintTextures(Map.Entry<ResourceLocation, String>... entries) {
        Map<ResourceLocation, String> textures = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, String> entry : entries) {
            textures.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(textures);
    }

    /**
     * Sanitizes the key the same way profiles do, so profile texture keys and asset keys compare
     * equal.
     */
    private static Map.Entry<ResourceLocation, String> paintTexture(String texturePath, String textureKey) {
        return Map.entry(resource(texturePath), CyberwarePaintProfile.sanitizeTextureKey(textureKey));
    }

    private static void registerTextureAlias(String texturePath, String itemPath) {
        CyberwarePaintAsset asset = BY_ITEM.get(resource(itemPath));
        if (asset != null) {
            BY_TEXTURE.put(resource(texturePath), asset);
        }
    }

    /**
     * Every path is placed in the project_zaldevia namespace.
     */
    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("project_zaldevia", path);
    }
}
