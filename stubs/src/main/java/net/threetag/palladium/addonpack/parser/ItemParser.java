// Stand-in for the host's net.threetag.palladium.addonpack.parser.ItemParser, not the real class.
package net.threetag.palladium.addonpack.parser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.threetag.palladium.util.ClasspathFiles;

// Items of the addon packs: addon/<namespace>/items/<path>.json, registered as plain items that show
// their "tooltip" lines (plain text) under the name.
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
            List<Component> lines = new ArrayList<>();
            if (json.has("tooltip")) json.getAsJsonArray("tooltip").forEach(line -> lines.add(Component.m_237113_(line.getAsString())));
            BuiltInRegistries.f_257033_.register(id, new Item(new Item.Properties().m_41487_(maxStackSize)) {
                @Override
                public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
                    tooltip.addAll(lines);
                }
            });
        });
    }
}
