// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel, not the real class.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/**
 * The client's level of the single-player game: it shows the integrated server's level it mirrors
 * (blocks, game time, scoreboard, entities), with the client's own players in place of their server copies.
 */
public class ClientLevel extends Level {
    private final Level server;
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects();

    public ClientLevel(ResourceKey<Level> dimension, Level server) {
        super(dimension, true);
        this.server = server;
    }

    public Level standinServerLevel() { return server; }
    public void standinAddPlayer(AbstractClientPlayer player) { players.remove(player); players.add(player); }

    @Override public List<Entity> standinEntities() {
        List<Entity> out = new ArrayList<>(players);
        if (server != null) {
            for (Entity e : server.standinEntities()) {
                UUID id = e.m_20148_();
                if (e instanceof Player && players.stream().anyMatch(p -> p.m_20148_().equals(id))) continue;
                out.add(e);
            }
        }
        return out;
    }

    @Override public List<AbstractClientPlayer> m_6907_() { return players; }
    @Override protected Level standinMirror() { return server; }
    @Override public long m_46467_() { return server != null ? server.m_46467_() : super.m_46467_(); }
    @Override public Scoreboard m_6188_() { return server != null ? server.m_6188_() : super.m_6188_(); }
    /** Recorded, and printed as the sound manager gets it; it warns of a sound event it does not know, as the host's does. */
    @Override public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        super.m_7785_(x, y, z, sound, source, volume, pitch, distanceDelay);
        System.out.println(BuiltInRegistries.f_256894_.m_7804_(sound.m_11660_()) ? "[client] sound " + sound.m_11660_() + " " + source.m_12676_() + " volume " + volume + " pitch " + pitch
                : "[client] unable to play unknown sound event: " + sound.m_11660_());
    }

    /**
     * Rain is always zero in this stub; the host's level returns a rain level that changes with
     * the weather.
     */
    public float m_46722_(float partialTick) { return 0.0F; }
    public DimensionSpecialEffects m_104583_() { return effects; }
}
