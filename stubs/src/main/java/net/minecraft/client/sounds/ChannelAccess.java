// Stand-in for the host's net.minecraft.client.sounds.ChannelAccess, not the real class.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

public class ChannelAccess {
    public class ChannelHandle {
        private final Channel channel = new Channel();

        /**
         * Runs at once; the real handle queues it on the sound executor.
         */
        public void m_120154_(Consumer<Channel> task) { task.accept(channel); }
    }
}
