/*
 * Reads painting variant definitions from a JSON file bundled on the classpath and queues one
 * painting variant per entry on a deferred register under project_zaldevia. This runs in the
 * static initializer, so the file is parsed the first time the class is touched, normally through
 * register, and the entries are queued before the register is attached to the bus.
 * loadConfiguredVariants walks the variants array and reads id, width and height with the
 * getRequired helpers. It then checks the id, size, texture and uniqueness of each entry. Any
 * failure throws IllegalStateException, which aborts class initialization.
 */
package com.zaldevia.registry;

import com.zaldevia.ZaldeviaMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class CyberpunkPaintingVariants {
    private static final String VARIANTS_RESOURCE_PATH = "/data/project_zaldevia/painting_variants.json";
    private static final String PAINTING_TEXTURE_BASE_PATH = "/assets/project_zaldevia/textures/painting/";

    /**
     * This field is declared above the static block because static initializers run in textual
     * order; placed below, it would still be null when the block used it.
     */
    public static final DeferredRegister<PaintingVariant> PAINTING_VARIANTS =
            DeferredRegister.create(ForgeRegistries.PAINTING_VARIANTS, "project_zaldevia");

    static {
        long startMillis = System.currentTimeMillis();
        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] PaintingVariants static init START  t={}", startMillis);
        List<PaintingVariantSpec> variants = loadConfiguredVariants();
        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] PaintingVariants JSON loaded: {} entries  elapsed={}ms", variants.size(), System.currentTimeMillis() - startMillis);
        for (PaintingVariantSpec spec : variants) {
            // The lambda captures the validated spec, so each PaintingVariant is built from its
            // stored width and height only when Forge fires the registry event.
            PAINTING_VARIANTS.register(spec.id(), () -> new PaintingVariant(spec.widthPx(), spec.heightPx()));
        }
        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] PaintingVariants static init DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);
    }

    private CyberpunkPaintingVariants() {
    }

    public static void register(IEventBus modEventBus) {
        PAINTING_VARIANTS.register(modEventBus);
    }

    /**
     * Returns an unmodifiable copy of the entries in file order. A missing resource and an
     * IOException both surface as IllegalStateException. Malformed JSON, or a root that is not an
     * object, fails inside Gson before any entry is read.
     */
    private static List<PaintingVariantSpec> loadConfiguredVariants() {
        long startMillis = System.currentTimeMillis();
        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] loadConfiguredVariants: opening {}", VARIANTS_RESOURCE_PATH);
        try (InputStream stream = CyberpunkPaintingVariants.class.getResourceAsStream(VARIANTS_RESOURCE_PATH)) {
            // getResourceAsStream returns null rather than throwing when the path is absent, so
            // this check is what turns a missing file into an explicit error.
            if (stream == null) {
                throw new IllegalStateException("Missing painting variants file: " + VARIANTS_RESOURCE_PATH);
            }

            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] loadConfiguredVariants: parsing JSON...");
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray entries = getRequiredArray(root, "variants");
                ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] loadConfiguredVariants: JSON parsed, {} entries, elapsed={}ms", entries.size(), System.currentTimeMillis() - startMillis);

                List<PaintingVariantSpec> variants = new ArrayList<>(entries.size());
                Set<String> seenIds = new HashSet<>();

                // The context string names the failing element. For example, variants[2] in a
                // message points at the third entry of the array.
                for (int i = 0; i < entries.size(); i++) {
                    JsonObject entry = getRequiredObject(entries.get(i), "variants[" + i + "]");
                    String id = getRequiredString(entry, "id", "variants[" + i + "]");
                    int widthPx = getRequiredInt(entry, "width", "variants[" + i + "]");
                    int heightPx = getRequiredInt(entry, "height", "variants[" + i + "]");

                    // The checks run in the order id, size, texture, then duplicate. An entry with
                    // both a bad size and a repeated id therefore reports the size first.
                    validateId(id);
                    validateSize(id, widthPx, heightPx);
                    long textureCheckStart = System.currentTimeMillis();
                    validateTextureExists(id);
                    long textureCheckMillis = System.currentTimeMillis() - textureCheckStart;
                    // The texture lookup is timed for every entry, but it is logged only when load
                    // debugging is on and the lookup took more than 50 ms.
                    if (ZaldeviaMod.isLoadDebugEnabled() && textureCheckMillis > 50) {
                        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] validateTextureExists SLOW for '{}': {}ms", id, textureCheckMillis);
                    }

                    // HashSet.add returns false for an id it already holds, so the second
                    // occurrence of a repeated id fails even though the first one passed.
                    if (!seenIds.add(id)) {
                        throw new IllegalStateException("Duplicate painting id in " + VARIANTS_RESOURCE_PATH + ": " + id);
                    }
                    variants.add(new PaintingVariantSpec(id, widthPx, heightPx));
                }

                ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] loadConfiguredVariants: all {} entries validated, elapsed={}ms", variants.size(), System.currentTimeMillis() - startMillis);
                return List.copyOf(variants);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read painting variants from " + VARIANTS_RESOURCE_PATH, exception);
        }
    }

    /**
     * A missing key and a key holding something other than an array raise the same error. An empty
     * array passes and simply registers nothing.
     */
    private static JsonArray getRequiredArray(JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonArray()) {
            throw new IllegalStateException("Missing or invalid '" + key + "' array in " + VARIANTS_RESOURCE_PATH);
        }
        return object.getAsJsonArray(key);
    }

    private static JsonObject getRequiredObject(JsonElement element, String context) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalStateException("Expected object for " + context + " in " + VARIANTS_RESOURCE_PATH);
        }
        return element.getAsJsonObject();
    }

    /**
     * Any JSON primitive is accepted and converted with getAsString, so a numeric id such as 7
     * becomes the string "7". Arrays, objects and JSON null are rejected.
     */
    private static String getRequiredString(JsonObject object, String key, String context) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            throw new IllegalStateException("Missing or invalid '" + key + "' in " + context + " at " + VARIANTS_RESOURCE_PATH);
        }
        return object.get(key).getAsString();
    }

    /**
     * Any primitive passes the first check. Gson's getAsInt then reads numbers directly and parses
     * strings, so "32" yields 32, while "wide" throws and is rewrapped with the key and context.
     */
    private static int getRequiredInt(JsonObject object, String key, String context) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            throw new IllegalStateException("Missing or invalid '" + key + "' in " + context + " at " + VARIANTS_RESOURCE_PATH);
        }
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException exception) {
            throw new IllegalStateException("Expected integer '" + key + "' in " + context + " at " + VARIANTS_RESOURCE_PATH, exception);
        }
    }

    private static void validateId(String id) {
        // Parsing yields null when the id is not a valid resource path
        ResourceLocation candidate = ResourceLocation.m_135820_("project_zaldevia:" + id);
        if (candidate == null) {
            throw new IllegalStateException("Invalid painting id in " + VARIANTS_RESOURCE_PATH + ": " + id);
        }
    }

    /**
     * The leading slash makes the lookup absolute on the classpath. For example, id alley gives
     * /assets/project_zaldevia/textures/painting/alley.png. The slash is stripped only from the
     * error message.
     */
    private static void validateTextureExists(String id) {
        String texturePath = PAINTING_TEXTURE_BASE_PATH + id + ".png";
        if (CyberpunkPaintingVariants.class.getResource(texturePath) == null) {
            throw new IllegalStateException("Missing painting texture: " + texturePath.substring(1));
        }
    }

    /**
     * Both dimensions must be positive multiples of 16. Example: 32 by 16 passes, 0 by 16 fails
     * the first check, and 24 by 16 fails the second because 24 % 16 is 8.
     */
    private static void validateSize(String id, int widthPx, int heightPx) {
        if (widthPx <= 0 || heightPx <= 0) {
            throw new IllegalStateException("Invalid painting size for " + id + ": width/height must be > 0");
        }
        if (widthPx % 16 != 0 || heightPx % 16 != 0) {
            throw new IllegalStateException("Invalid painting size for " + id + ": width/height must be multiples of 16");
        }
    }

    /**
     * Holds one validated entry between parsing and registration, keeping width and height exactly
     * as read from the file.
     */
    private record PaintingVariantSpec(String id, int widthPx, int heightPx) {
    }
}
