// Stand-in for the host's net.minecraft.client.resources.MobEffectTextureManager, not the real class.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    /**
     * Always null here; the real one returns a sprite.
     */
    public TextureAtlasSprite m_118732_(MobEffect effect) { return null; }
}
