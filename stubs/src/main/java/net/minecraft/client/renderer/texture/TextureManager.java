// Stand-in for the host's net.minecraft.client.renderer.texture.TextureManager, not the real class.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", String.format("dynamic/%s_%d", name, n));
        m_118495_(location, texture);
        return location;
    }

    /**
     * Unknown locations give null here; the game's manager creates, registers and returns a
     * texture loaded from resources.
     */
    public AbstractTexture m_118506_(ResourceLocation location) { return textures.get(location); }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }
}
