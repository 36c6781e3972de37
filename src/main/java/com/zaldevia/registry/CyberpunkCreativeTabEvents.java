/*
 * Adds the mod's items to creative tabs while the tab contents event fires on the mod bus,
 * choosing what to add by the namespace of each tab's id.
 */
package com.zaldevia.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CyberpunkCreativeTabEvents {
    private static final String MODONOMICON_NAMESPACE = "modonomicon";

    private CyberpunkCreativeTabEvents() {
    }

    @SubscribeEvent
    public static void onBuildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // Each null guard ends the handler quietly, and if the guide is not registered no item is
        // added to any tab. Example: a tab whose id is in the modonomicon namespace receives only
        // the guide, while a project_zaldevia tab receives the guide and, when it is present, the
        // painting station.
        if (CyberpunkItems.GUIDE.isPresent() && event != null && event.getTabKey() != null) {
            ResourceLocation tabId = event.getTabKey().m_135782_();
            if (tabId == null) {
                return;
            }

            String namespace = tabId.m_135827_();
            if ("project_zaldevia".equals(namespace) || MODONOMICON_NAMESPACE.equals(namespace)) {
                event.m_246326_(CyberpunkItems.GUIDE.get());
            }
            if ("project_zaldevia".equals(namespace) && CyberpunkItems.CYBERWARE_PAINTING_STATION.isPresent()) {
                event.m_246326_(CyberpunkItems.CYBERWARE_PAINTING_STATION.get());
            }
        }
    }
}
