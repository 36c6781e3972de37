// Stand-in for the host's net.threetag.palladium.addonpack.parser.ItemParser, not the real class.
package net.threetag.palladium.addonpack.parser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.threetag.palladium.util.ClasspathFiles;

// Items of the addon packs: addon/<namespace>/items/<path>.json, registered as plain items.
public final class ItemParser {
    private static final String FOLDER = "items/";

    private ItemParser() {
    }

    public static void registerAll() {
        ClasspathFiles.visit("addon", (relative, in) -> {
            int slash = relative.indexOf('/');
            if (slash <= 0 || !relative.startsWith(FOLDER, slash + 1) || !relative.endsWith(".json")) {
                return;
            }
            ResourceLocation id = new ResourceLocation(relative.substring(0, slash),
                    relative.substring(slash + 1 + FOLDER.length(), relative.length() - ".json".length()));
            if (BuiltInRegistries.f_257033_.m_7804_(id)) {
                return;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            int maxStackSize = json.has("max_stack_size") ? json.get("max_stack_size").getAsInt() : 64;
            BuiltInRegistries.f_257033_.register(id, new Item(new Item.Properties().m_41487_(maxStackSize)));
        });
    }
}
