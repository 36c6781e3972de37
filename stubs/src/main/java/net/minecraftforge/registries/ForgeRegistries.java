// Stand-in for the host's net.minecraftforge.registries.ForgeRegistries, not the real class.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only eight registries, each a ForgeRegistry over a vanilla built-in one; Forge has many more,
 * and all() exists only in this stub.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = make("block", BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = make("item", BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("mob_effect", BuiltInRegistries.f_256974_);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event", BuiltInRegistries.f_256894_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type", BuiltInRegistries.f_256780_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("block_entity_type", BuiltInRegistries.f_257049_);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = make("menu", BuiltInRegistries.f_256818_);
    public static final IForgeRegistry<PaintingVariant> PAINTING_VARIANTS = make("painting_variant", BuiltInRegistries.f_257051_);

    private static <V> IForgeRegistry<V> make(String name, MappedRegistry<V> store) {
        return new ForgeRegistry<>(new ResourceLocation("minecraft", name), store);
    }

    // The registries in the order the launcher fires their RegisterEvent.
    public static List<IForgeRegistry<?>> all() {
        return List.of(BLOCKS, ITEMS, MOB_EFFECTS, SOUND_EVENTS, ENTITY_TYPES, BLOCK_ENTITY_TYPES, MENU_TYPES, PAINTING_VARIANTS);
    }
}
