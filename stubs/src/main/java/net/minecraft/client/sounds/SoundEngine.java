// Stand-in for the host's net.minecraft.client.sounds.SoundEngine, not the real class.
package net.minecraft.client.sounds;

/**
 * Empty, unlike the real engine.
 */
public class SoundEngine {
}
