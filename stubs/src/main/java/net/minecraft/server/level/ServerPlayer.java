// Stand-in for the host's net.minecraft.server.level.ServerPlayer, not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;
    public int f_8940_;
    /** Every line of text this player received (system and overlay messages), in order; tests read it. */
    public final List<String> receivedMessages = Collections.synchronizedList(new ArrayList<>());
    private float xxa, zza;
    private boolean jumping;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    @Override protected int m_8088_() { return f_8924_ == null ? 0 : f_8924_.m_129944_(m_36316_()); }

    @Override
    public void m_213846_(Component message) { m_5661_(message, false); }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        // The text is only recorded and printed, and overlay makes no difference. The real player
        // sends the message to its client connection, and overlay text goes to the action bar.
        String text = message.getString();
        receivedMessages.add(text);
        System.out.println("[" + m_6302_() + "] " + text);
    }

    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }

    public void m_8980_(float xxa, float zza, boolean jumping, boolean shiftKeyDown) {
        this.xxa = xxa;
        this.zza = zza;
        this.jumping = jumping;
        m_20260_(shiftKeyDown);
    }

    @Override
    public void m_8119_() {
        f_8941_.m_9279_();
        f_36096_.m_38946_();
    }

    public void m_9240_() {
        super.m_8119_();
        f_36097_.m_38711_();
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!f_20890_) return;
        for (int i = 0; i < m_150109_().m_6643_(); i++) {
            if (!m_150109_().m_8020_(i).m_41619_()) m_36176_(m_150109_().m_8016_(i), true);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("playerGameType", 99)) f_8941_.m_143473_(GameType.m_46393_(tag.m_128451_("playerGameType")));
    }

    public void m_9015_(ServerPlayer that, boolean keepEverything) {
        // The inventory carries over only when keepEverything is set. The real player also keeps
        // the inventory when the keep-inventory game rule is on or the old player was a spectator.
        if (keepEverything) {
            for (int i = 0; i < that.m_150109_().m_6643_(); i++) m_150109_().m_6836_(i, that.m_150109_().m_8020_(i));
        }
        if (keepEverything) {
            m_21153_(that.m_21223_());
            f_36097_ = that.f_36097_;
        }
        f_8941_.m_143473_(that.f_8941_.m_9290_());
        m_150109_().f_35977_ = that.m_150109_().f_35977_;
    }

    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (target != from) {
            from.m_143261_(this, RemovalReason.CHANGED_DIMENSION);
            m_284535_(target);
            m_7678_(x, y, z, yRot, xRot);
            target.m_8834_(this);
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
    }

    public void m_9217_() { f_8940_ = f_8940_ % 100 + 1; }
    public void m_143399_(AbstractContainerMenu menu) { }

    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(f_8940_, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        m_143399_(menu);
        return OptionalInt.of(f_8940_);
    }

    @Override
    public void m_6915_() {
        f_36096_.m_6877_(this);
        super.m_6915_();
    }
}
