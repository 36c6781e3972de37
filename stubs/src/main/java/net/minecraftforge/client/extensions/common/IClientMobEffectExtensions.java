// Stand-in for the host's net.minecraftforge.client.extensions.common.IClientMobEffectExtensions, not the real class.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() { };

    /**
     * Always DEFAULT here; Forge returns the effect's registered client extensions.
     */
    static IClientMobEffectExtensions of(MobEffectInstance instance) { return DEFAULT; }

    default boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics guiGraphics, int x, int y, float z, float alpha) { return false; }
}
