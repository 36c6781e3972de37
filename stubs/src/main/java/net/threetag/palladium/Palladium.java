// Stand-in for the host's net.threetag.palladium.Palladium, not the real class.
package net.threetag.palladium;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.threetag.palladium.addonpack.parser.ItemParser;
import net.threetag.palladium.command.AbilityCommand;
import net.threetag.palladium.command.SuperpowerCommand;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;

// The launcher calls init() once, as the host loads Palladium beside the mod: addon items, commands, ability ticks.
public final class Palladium {
    private static boolean initialized;

    private Palladium() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        ItemParser.registerAll();
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            SuperpowerCommand.register(event.getDispatcher());
            AbilityCommand.register(event.getDispatcher());
        });
        // A new server is a new world: nobody holds a power yet.
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent event) -> PowerManager.clearHandlers());
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END) {
                for (PowerHandler handler : PowerManager.getHandlers()) {
                    if (handler.getEntity() != null && !handler.getEntity().m_213877_()) {
                        handler.tick();
                    }
                }
            }
        });
    }
}
