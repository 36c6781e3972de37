// Stand-in for the host's net.minecraft.client.gui.narration.NarrationElementOutput, not the real class.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
