// Stand-in for the host's net.minecraft.client.player.LocalPlayer, not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    public Input f_108618_;
    public final List<String> receivedMessages = new ArrayList<>();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    /** What the close-container packet reaches on the integrated server; set by the client start-up. */
    public static Runnable standinServerClose = () -> { };

    /** Closes the open menu here and on the server, then the screen, like the host's closeContainer. */
    @Override public void m_6915_() {
        standinServerClose.run();
        super.m_6915_();
        f_108619_.m_91152_(null);
    }

    /** The host's playSound for the local player: a local sound at the player, recorded by the client level. */
    @Override public void m_5496_(SoundEvent sound, float volume, float pitch) {
        m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch, false);
    }

    @Override public void m_213846_(Component message) { m_5661_(message, false); }

    /** The action bar or chat line the client shows, printed like the server's messages and kept for tests. */
    @Override public void m_5661_(Component message, boolean actionBar) {
        String text = message.getString();
        receivedMessages.add(text);
        System.out.println("[" + m_6302_() + "] " + text);
    }
}
