// Stand-in for the host's net.minecraftforge.client.event.RegisterClientReloadListenersEvent, not the real class.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    public final List<PreparableReloadListener> listeners = new ArrayList<>();

    /**
     * Only appends to the list, unlike Forge, which hands the listener to the resource manager.
     */
    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }
}
