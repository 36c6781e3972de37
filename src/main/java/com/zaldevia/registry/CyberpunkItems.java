/*
 * Declares the mod's items in one deferred register under project_zaldevia: the guide book, two
 * plain items, block items for the ripperdoc and the painting station, and a stackable consumable
 * that grants a timed effect. The block items fetch their blocks through get inside the suppliers,
 * which relies on Forge registering blocks before items. The consumable's effect goes through a
 * further supplier, so that effect is looked up only when the food's effects are read.
 */
package com.zaldevia.registry;

import com.zaldevia.content.item.GuideBookItem;
import com.zaldevia.content.item.InmunosupresoresItem;
import com.zaldevia.content.painting.CyberwarePaintingStationBlockItem;
import com.zaldevia.content.ripperdoc.RipperDocBlockItem;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CyberpunkItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "project_zaldevia");

    public static final RegistryObject<Item> GUIDE = ITEMS.register(
            "guide",
            () -> new GuideBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON))
    );
    /**
     * These are plain Item instances with no behaviour beyond their properties; only their
     * registry names set them apart.
     */
    public static final RegistryObject<Item> CYBERPSYCHOSIS_ICON = ITEMS.register(
            "cyberpsychosis_icon",
            () -> new Item(new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> DAVID_ICON = ITEMS.register(
            "david_icon",
            () -> new Item(new Item.Properties().m_41487_(1))
    );

    /**
     * The block item wraps the block registered under the same path, so CyberpunkBlocks.RIPPERDOC
     * must already be filled when this supplier runs.
     */
    public static final RegistryObject<Item> RIPPERDOC = ITEMS.register(
            "ripperdoc",
            () -> new RipperDocBlockItem(CyberpunkBlocks.RIPPERDOC.get(), new Item.Properties())
    );

    public static final RegistryObject<Item> CYBERWARE_PAINTING_STATION = ITEMS.register(
            "cyberware_painting_station",
            () -> new CyberwarePaintingStationBlockItem(CyberpunkBlocks.CYBERWARE_PAINTING_STATION.get(), new Item.Properties())
    );

    /**
     * The MobEffectInstance lasts 36000 ticks, which is thirty minutes at 20 ticks per second. It
     * uses amplifier 0, is not ambient, and shows both particles and its icon. The 1.0F chance
     * means the effect is applied on every use. Because it is built inside a lambda,
     * CyberpunkEffects.INMUNOSUPRESION is resolved when the food's effects are read, not when the
     * item is constructed.
     */
    public static final RegistryObject<Item> INMUNOSUPRESORES = ITEMS.register(
            "inmunosupresores",
            () -> new InmunosupresoresItem(
                    new Item.Properties()
                            .m_41487_(16)
                            .m_41497_(Rarity.UNCOMMON)
                            .m_41489_(
                                    new FoodProperties.Builder()
                                            .m_38760_(0)
                                            .m_38758_(0.0F)
                                            .m_38765_()
                                            .effect(() -> new MobEffectInstance(CyberpunkEffects.INMUNOSUPRESION.get(), 36000, 0, false, true, true), 1.0F)
                                            .m_38767_()
                            )
            )
    );

    private CyberpunkItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
