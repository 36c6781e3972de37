// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSoundPacket, not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<Object> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final double x, y, z;
    private final float volume, pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        // Coordinates keep full precision; the game stores them in eighths of a block, so its
        // getters round to 0.125.
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public Holder<SoundEvent> m_263229_() { return sound; }

    public SoundSource m_133108_() { return source; }

    public double m_133109_() { return x; }

    public double m_133110_() { return y; }

    public double m_133111_() { return z; }

    public float m_133112_() { return volume; }

    public float m_133113_() { return pitch; }

    public long m_237726_() { return seed; }
}
