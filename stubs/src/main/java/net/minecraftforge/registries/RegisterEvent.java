// Stand-in for the host's net.minecraftforge.registries.RegisterEvent, not the real class.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Unlike Forge's RegisterEvent, this has no register helpers; listeners get only the registry.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) { this.registry = registry; }

    public IForgeRegistry<?> getForgeRegistry() { return registry; }

    // Called by the launcher once the listeners ran: later DeferredRegisters register at once.
    public void markFired() {
        if (registry instanceof ForgeRegistry<?> fr) fr.fired = true;
    }
}
