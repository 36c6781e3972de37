// Stand-in for the host's com.mojang.blaze3d.audio.Channel, not the real class.
package com.mojang.blaze3d.audio;

public class Channel {
    private float pitch = 1.0F, volume = 1.0F;

    /**
     * Pitch and volume are only stored here, while the real Channel passes them to its OpenAL
     * source.
     */
    public void m_83650_(float pitch) { this.pitch = pitch; }
    public void m_83666_(float volume) { this.volume = volume; }
}
