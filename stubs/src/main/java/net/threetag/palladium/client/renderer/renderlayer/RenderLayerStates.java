// Stand-in for the host's net.threetag.palladium.client.renderer.renderlayer.RenderLayerStates, not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

import java.util.HashMap;
import java.util.Map;

public class RenderLayerStates {
    private final Map<IPackRenderLayer, State> states = new HashMap<>();

    public State getOrCreate(IPackRenderLayer layer) {
        return states.computeIfAbsent(layer, key -> new State());
    }

    public static class State {
    }
}
