/*
 * Persists per-element HUD positions as a pretty-printed JSON file in the Forge config directory
 * and turns them into on-screen pixel positions. A lazily loaded singleton holds the current
 * layout, and callers edit a copy through mutateAndSave, which sanitizes the copy, swaps the
 * singleton and writes the file. Positions are stored in grid cells and multiplied by gridSize
 * when resolved. Each axis falls back to a per-element default when it is unset. Loading, saving,
 * copying and replacing the singleton all go through sanitize, which builds a fresh object with
 * its own placement entries.
 */
package com.zaldevia.client;

import com.zaldevia.ZaldeviaMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraftforge.fml.loading.FMLPaths;

public final class HudLayoutConfig {
    private static final String FILE_NAME = "cyberpunk-hud-layout.json";
    private static final int DEFAULT_GRID_SIZE = 8;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static HudLayoutConfig instance;

    /**
     * Pixels per grid cell. sanitize passes it to Mth.m_14045_ with bounds 4 and 24, and a null
     * config keeps the default of 8.
     */
    public int gridSize = DEFAULT_GRID_SIZE;
    /**
     * Keyed by HudElement.id(). An element with no entry is drawn at its default position and is
     * enabled.
     */
    public Map<String, HudElementPlacement> elements = new LinkedHashMap<>();

    private HudLayoutConfig() {
    }

    /**
     * Loads from disk only on the first call, and later calls return the same object. Edits made
     * directly to that object are seen by every caller but are not written to the file until the
     * next mutateAndSave.
     */
    public static synchronized HudLayoutConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * Replaces the singleton with a fresh load. Objects returned by earlier get() calls keep their
     * old values.
     */
    public static synchronized HudLayoutConfig reload() {
        instance = load();
        return instance;
    }

    /**
     * The mutator works on a copy, so if it throws, the singleton stays unchanged and nothing is
     * written. A failed write is only logged, which leaves the in-memory layout newer than the
     * file.
     */
    public static synchronized void mutateAndSave(Consumer<HudLayoutConfig> mutator) {
        HudLayoutConfig config = copyOf(get());
        mutator.accept(config);
        instance = sanitize(config);
        write(configPath(), instance);
    }

    public static synchronized HudLayoutConfig defaults() {
        return sanitize(new HudLayoutConfig());
    }

    /**
     * Copies each placement into a new object, so edits to the copy don't reach source. A null
     * source gives the defaults.
     */
    public static synchronized HudLayoutConfig copyOf(@Nullable HudLayoutConfig source) {
        return sanitize(source);
    }

    public static ResolvedPlacement resolve(
            HudElement element,
            int screenWidth,
            int screenHeight,
            int elementWidth,
            int elementHeight
    ) {
        return resolve(get(), element, screenWidth, screenHeight, elementWidth, elementHeight);
    }

    public static ResolvedPlacement resolve(
            @Nullable HudLayoutConfig config,
            HudElement element,
            int screenWidth,
            int screenHeight,
            int elementWidth,
            int elementHeight
    ) {
        // Sanitizing on each call copies the whole map. It also lets a null or hand-edited config
        // resolve with the same grid size that setPixelPosition stores with.
        HudLayoutConfig safeConfig = sanitize(config);
        int gridSize = safeConfig.gridSize;
        HudElementPlacement placement = safeConfig.elements.get(element.id());
        // A missing entry or a null flag counts as enabled, so only an explicit false hides the
        // element.
        boolean enabled = placement == null || placement.enabled == null || placement.enabled;

        int defaultX = defaultPixelX(element, screenWidth, screenHeight, elementWidth, elementHeight);
        int defaultY = defaultPixelY(element, screenWidth, screenHeight, elementWidth, elementHeight);
        // Each axis falls back on its own. With gridSize 8, gridX 5 and gridY null give rawX 40,
        // while rawY comes from defaultPixelY.
        int rawX = placement != null && placement.gridX != null ? placement.gridX * gridSize : defaultX;
        int rawY = placement != null && placement.gridY != null ? placement.gridY * gridSize : defaultY;

        // The bounds passed are 0 and the screen size minus the element size, floored at 0. For
        // width 198 on an 854-wide screen the upper bound is 656, and an element wider than the
        // screen gets 0 for both bounds.
        int x = Mth.m_14045_(rawX, 0, Math.max(0, screenWidth - elementWidth));
        int y = Mth.m_14045_(rawY, 0, Math.max(0, screenHeight - elementHeight));

        return new ResolvedPlacement(x, y, enabled);
    }

    public static int gridSize(@Nullable HudLayoutConfig config) {
        return sanitize(config).gridSize;
    }

    public static void setPixelPosition(
            HudLayoutConfig config,
            HudElement element,
            int pixelX,
            int pixelY,
            int screenWidth,
            int screenHeight,
            int elementWidth,
            int elementHeight
    ) {
        if (config == null || element == null) {
            return;
        }
        // Uses the sanitized grid size, as resolve does, so the cells stored here are read back
        // with the same multiplier even when config.gridSize lies outside 4..24.
        int gridSize = gridSize(config);

        // Edits config in place and creates an entry when none exists. Nothing is written to disk
        // here.
        HudElementPlacement placement = config.elements.computeIfAbsent(element.id(), ignored -> new HudElementPlacement());
        int clampedX = Mth.m_14045_(pixelX, 0, Math.max(0, screenWidth - elementWidth));
        int clampedY = Mth.m_14045_(pixelY, 0, Math.max(0, screenHeight - elementHeight));
        // Stores the nearest cell, not the pixel. With gridSize 8, a clampedX of 45 gives 45 / 8 =
        // 5.625, which rounds to 6, and resolve turns that into 48.
        placement.gridX = Math.round((float) clampedX / gridSize);
        placement.gridY = Math.round((float) clampedY / gridSize);
        // Keeps an explicit false, so moving a hidden element doesn't show it again.
        if (placement.enabled == null) {
            placement.enabled = true;
        }
    }

    public static void setEnabled(HudLayoutConfig config, HudElement element, boolean enabled) {
        if (config == null || element == null) {
            return;
        }
        // A new entry has null grid coordinates, so the element keeps its default position.
        HudElementPlacement placement = config.elements.computeIfAbsent(element.id(), ignored -> new HudElementPlacement());
        placement.enabled = enabled;
    }

    public static void toggleEnabled(HudLayoutConfig config, HudElement element) {
        if (config == null || element == null) {
            return;
        }
        // The 854x480 screen and the preview sizes only affect x and y, which are discarded here.
        // The enabled flag does not depend on any size.
        ResolvedPlacement resolved = resolve(config, element, 854, 480, element.previewWidth(), element.previewHeight());
        setEnabled(config, element, !resolved.enabled());
    }

    private static HudLayoutConfig load() {
        Path path = configPath();
        HudLayoutConfig config = null;

        // A file that fails to read or parse is logged, and the defaults are used in memory
        // instead.
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                config = GSON.fromJson(reader, HudLayoutConfig.class);
            } catch (IOException | JsonParseException ex) {
                ZaldeviaMod.LOGGER.warn("Failed to read HUD layout config, using defaults.", ex);
            }
        }

        config = sanitize(config);
        // Writes only when no file exists. A broken or empty file stays on disk until a later
        // mutateAndSave overwrites it.
        if (!Files.exists(path)) {
            write(path, config);
        }
        return config;
    }

    private static HudLayoutConfig sanitize(@Nullable HudLayoutConfig config) {
        HudLayoutConfig result = new HudLayoutConfig();

        if (config != null) {
            result.gridSize = Mth.m_14045_(config.gridSize, 4, 24);
            if (config.elements != null) {
                for (Map.Entry<String, HudElementPlacement> entry : config.elements.entrySet()) {
                    // Null keys are dropped. A null value becomes an empty placement, which means
                    // default position and enabled.
                    if (entry == null || entry.getKey() == null) {
                        continue;
                    }
                    HudElementPlacement value = entry.getValue();
                    // A new placement per entry keeps the result independent of the input map.
                    HudElementPlacement copy = new HudElementPlacement();
                    if (value != null) {
                        copy.gridX = value.gridX;
                        copy.gridY = value.gridY;
                        copy.enabled = value.enabled;
                    }
                    result.elements.put(entry.getKey(), copy);
                }
            }
        }

        if (result.gridSize <= 0) {
            result.gridSize = DEFAULT_GRID_SIZE;
        }
        return result;
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * Sanitizes again before serializing and creates the config directory if needed. An
     * IOException is logged rather than thrown, so callers can't tell the write failed.
     */
    private static void write(Path path, HudLayoutConfig config) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(sanitize(config), writer);
            }
        } catch (IOException ex) {
            ZaldeviaMod.LOGGER.warn("Failed to write HUD layout config.", ex);
        }
    }

    /**
     * These switch expressions have no default branch, so adding a HudElement constant needs a
     * case here and in defaultPixelY. For example, CYBER_STATUS_HEADER of width 160 on an 854-wide
     * screen starts at 854 - 160 - 12 = 682, leaving a 12-pixel right margin. Centered elements
     * use (854 - width) / 2.
     */
    private static int defaultPixelX(HudElement element, int screenWidth, int screenHeight, int elementWidth, int elementHeight) {
        return switch (element) {
            case COMBAT_STATUS_STACK -> 12;
            case OPTICS_TARGET_CARD -> Math.max(0, (screenWidth - elementWidth) / 2);
            case OPTICS_LOCK -> Math.max(0, (screenWidth - elementWidth) / 2);
            case CYBER_STATUS_HEADER, CYBER_TRANSITION, CYBER_DEBUG -> Math.max(0, screenWidth - elementWidth - 12);
        };
    }

    private static int defaultPixelY(HudElement element, int screenWidth, int screenHeight, int elementWidth, int elementHeight) {
        return switch (element) {
            case COMBAT_STATUS_STACK -> 12;
            case OPTICS_TARGET_CARD -> 12;
            case OPTICS_LOCK -> Math.max(0, (screenHeight - elementHeight) / 2);
            case CYBER_STATUS_HEADER -> 12;
            // The cyber lines stack under the header with 3 pixels between them. With height 10, y
            // is 12, 25 and 38, provided each line is passed the same height.
            case CYBER_TRANSITION -> 12 + elementHeight + 3;
            case CYBER_DEBUG -> 12 + (elementHeight + 3) * 2;
        };
    }

    public enum HudElement {
        COMBAT_STATUS_STACK("combat_status_stack", "Combat bars (Sandevistan/Scan/Blood/Gorilla)", 136, 84),
        OPTICS_TARGET_CARD("optics_target_card", "Optics target card (entity + effects)", 198, 112),
        OPTICS_LOCK("optics_lock", "Optics center lock marker", 20, 24),
        CYBER_STATUS_HEADER("cyber_status_header", "Cyberpsychosis phase header", 160, 10),
        CYBER_TRANSITION("cyber_transition", "Cyberpsychosis transition line", 160, 10),
        CYBER_DEBUG("cyber_debug", "Cyberpsychosis debug diagnostics", 216, 10);

        /**
         * Used as the JSON map key, so renaming an id detaches its saved placement.
         */
        private final String id;
        private final String label;
        /**
         * The preview sizes are what toggleEnabled passes to resolve.
         */
        private final int previewWidth;
        private final int previewHeight;

        HudElement(String id, String label, int previewWidth, int previewHeight) {
            this.id = id;
            this.label = label;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        public int previewWidth() {
            return previewWidth;
        }

        public int previewHeight() {
            return previewHeight;
        }
    }

    /**
     * Boxed fields, so null means unset in JSON. gridX and gridY count grid cells, not pixels.
     */
    public static final class HudElementPlacement {
        public Integer gridX;
        public Integer gridY;
        public Boolean enabled;
    }

    /**
     * Pixel position already bounded to fit on screen, plus whether the element should be drawn.
     */
    public record ResolvedPlacement(int x, int y, boolean enabled) {}
}
