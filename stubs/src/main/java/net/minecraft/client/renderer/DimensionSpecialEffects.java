// Stand-in for the host's net.minecraft.client.renderer.DimensionSpecialEffects, not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;

public class DimensionSpecialEffects {
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) { return false; }
}
