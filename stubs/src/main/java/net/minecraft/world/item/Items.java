// Stand-in for the host's net.minecraft.world.item.Items, not the real class.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * Only air is defined here, while the game's class holds every vanilla item.
     */
    public static final Item f_41852_ = register("air", new AirItem(new Item.Properties()));

    private Items() {
    }

    private static Item register(String id, Item item) {
        BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
        return item;
    }

    static final class AirItem extends Item {
        AirItem(Item.Properties properties) { super(properties); }
    }
}
