// Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer, not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
    }

    /**
     * Skin and model follow only the UUID here; the host prefers the player's own skin data.
     */
    public ResourceLocation m_108560_() { return DefaultPlayerSkin.m_118627_(m_20148_()); }
    public String m_108564_() { return (m_20148_().hashCode() & 1) == 1 ? "slim" : "default"; }
    @Override public boolean m_5833_() { return false; }
    @Override public boolean m_7500_() { return false; }
}
