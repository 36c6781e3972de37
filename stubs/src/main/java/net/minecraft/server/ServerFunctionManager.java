// Stand-in for the host's net.minecraft.server.ServerFunctionManager, not the real class.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

// Functions (data/<ns>/functions/**.mcfunction) and function tags (data/<ns>/tags/functions/*.json).
// Each line runs through the dispatcher as the server at permission 2 with output suppressed.
public class ServerFunctionManager {
    private static final Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    public static final ResourceLocation LOAD_TAG = new ResourceLocation("minecraft", "load");
    public static final ResourceLocation TICK_TAG = new ResourceLocation("minecraft", "tick");
    private final MinecraftServer server;
    private final Map<ResourceLocation, List<String>> functions = new HashMap<>();
    private final Map<ResourceLocation, List<String>> tags = new HashMap<>();

    public ServerFunctionManager(MinecraftServer server) { this.server = server; }

    public void standinLoad(ResourceManager manager) {
        functions.clear();
        tags.clear();
        manager.m_214159_("functions", id -> id.m_135815_().endsWith(".mcfunction")).forEach((file, res) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("functions/".length(), path.length() - ".mcfunction".length()));
            try (BufferedReader r = res.m_215508_()) {
                functions.put(id, r.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList());
            } catch (IOException e) {
                LOGGER.error("Failed to read function {}", id, e);
            }
        });
        manager.m_214159_("tags/functions", id -> id.m_135815_().endsWith(".json")).forEach((file, res) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("tags/functions/".length(), path.length() - 5));
            try (Reader r = res.m_215508_()) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                List<String> values = tags.computeIfAbsent(id, k -> new ArrayList<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                for (JsonElement e : json.getAsJsonArray("values")) values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Failed to read function tag {}", id, e);
            }
        });
    }

    public Set<ResourceLocation> standinFunctionIds() { return functions.keySet(); }

    public CommandSourceStack m_136129_() { return server.m_129893_().m_81325_(2).m_81324_(); }

    private void collect(ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String entry : tags.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) collect(new ResourceLocation(entry.substring(1)), out, seen);
            else out.add(new ResourceLocation(entry));
        }
    }

    public void standinRunTag(ResourceLocation tag) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        collect(tag, ids, new LinkedHashSet<>());
        for (ResourceLocation id : ids) standinExecute(id, m_136129_());
    }

    // Runs a function's lines; returns how many lines ran without an error, -1 if it does not exist.
    public int standinExecute(ResourceLocation id, CommandSourceStack source) {
        List<String> lines = functions.get(id);
        if (lines == null) {
            LOGGER.error("Unknown function {}", id);
            return -1;
        }
        int ok = 0;
        for (String line : lines) {
            try {
                // Each line is parsed only when it runs, so a bad line fails alone and the later
                // lines still run; the game compiles whole functions at load and rejects any
                // function with a line that does not parse.
                server.m_129892_().m_82094_().execute(line, source);
                ok++;
            } catch (Exception e) {
                LOGGER.warn("Function {} line '{}' failed: {}", id, line, e.getMessage());
            }
        }
        return ok;
    }
}
