// Stand-in for the host's net.minecraftforge.client.event.RegisterKeyMappingsEvent, not the real class.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping key) {
        registered.add(key);
        Minecraft mc = Minecraft.m_91087_();
        // Unlike Forge, skipped when no game instance exists.
        if (mc != null) mc.f_91066_.keyMappings.add(key);
    }
}
