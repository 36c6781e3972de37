// Stand-in for the host's net.threetag.palladium.power.PowerManager, not the real class.
package net.threetag.palladium.power;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.threetag.palladium.util.ClasspathFiles;

// Powers come from data/<namespace>/palladium/powers/<path>.json on the classpath, read once.
public class PowerManager {
    private static final String FOLDER = "palladium/powers/";
    private static PowerManager instance;
    private static final Map<UUID, PowerHandler> HANDLERS = new ConcurrentHashMap<>();

    private final Map<ResourceLocation, Power> powers;

    private PowerManager(Map<ResourceLocation, Power> powers) {
        this.powers = powers;
    }

    public static synchronized PowerManager getInstance(Level level) {
        if (instance == null) {
            instance = new PowerManager(load());
        }
        return instance;
    }

    @Nullable
    public Power getPower(ResourceLocation id) {
        return id == null ? null : powers.get(id);
    }

    public Collection<ResourceLocation> getIds() {
        return Collections.unmodifiableSet(powers.keySet());
    }

    public Collection<Power> getPowers() {
        return Collections.unmodifiableCollection(powers.values());
    }

    // One handler per entity UUID, so a respawned or re-logged player keeps its powers; a client-side
    // copy of an entity reads the same handler, which stands for the host's sync to the client.
    public static Optional<PowerHandler> getPowerHandler(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        PowerHandler handler = HANDLERS.computeIfAbsent(entity.m_20148_(), uuid -> new PowerHandler(entity));
        if (entity.m_9236_() == null || !entity.m_9236_().f_46443_) {
            handler.setEntity(entity);
        }
        return Optional.of(handler);
    }

    public static void clearHandlers() {
        HANDLERS.clear();
    }

    public static Collection<PowerHandler> getHandlers() {
        return Collections.unmodifiableCollection(HANDLERS.values());
    }

    private static Map<ResourceLocation, Power> load() {
        Map<ResourceLocation, Power> result = new LinkedHashMap<>();
        ClasspathFiles.visit("data", (relative, in) -> accept(relative, in, result));
        return result;
    }

    // relative is "<namespace>/palladium/powers/<path>.json"
    private static void accept(String relative, InputStream in, Map<ResourceLocation, Power> result) {
        int slash = relative.indexOf('/');
        if (slash <= 0 || !relative.startsWith(FOLDER, slash + 1) || !relative.endsWith(".json")) {
            return;
        }
        String namespace = relative.substring(0, slash);
        String path = relative.substring(slash + 1 + FOLDER.length(), relative.length() - ".json".length());
        ResourceLocation id = new ResourceLocation(namespace, path);
        if (result.containsKey(id)) {
            return;
        }
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        result.put(id, Power.fromJSON(id, json));
    }
}
