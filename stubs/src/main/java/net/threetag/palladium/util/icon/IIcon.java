// Stand-in for the host's net.threetag.palladium.util.icon.IIcon, not the real class.
package net.threetag.palladium.util.icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.util.context.DataContext;

public interface IIcon {
    void draw(Minecraft minecraft, GuiGraphics guiGraphics, DataContext context, int x, int y);
}
