/*
 * Registers the menu types for the ripperdoc and the painting station through Forge's menu
 * factory. That factory also hands each constructor the extra data buffer sent when the menu opens
 * on the client.
 */
package com.zaldevia.registry;

import com.zaldevia.content.painting.gui.CyberwarePaintingStationMenu;
import com.zaldevia.content.ripperdoc.gui.RipperdocMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CyberpunkMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "project_zaldevia");

    /**
     * The ripperdoc factory ignores the data buffer and builds the menu from the window id and
     * inventory alone. The painting station constructor takes all three arguments and so receives
     * the buffer.
     */
    public static final RegistryObject<MenuType<RipperdocMenu>> RIPPERDOC = MENUS.register(
            "ripperdoc",
            () -> IForgeMenuType.create((windowId, inventory, data) -> new RipperdocMenu(windowId, inventory))
    );

    public static final RegistryObject<MenuType<CyberwarePaintingStationMenu>> CYBERWARE_PAINTING_STATION = MENUS.register(
            "cyberware_painting_station",
            () -> IForgeMenuType.create(CyberwarePaintingStationMenu::new)
    );

    private CyberpunkMenus() {
    }

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
