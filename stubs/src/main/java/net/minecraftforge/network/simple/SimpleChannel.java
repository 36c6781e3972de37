// Stand-in for the host's net.minecraftforge.network.simple.SimpleChannel, not the real class.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

// Both ends live in this process: a message is encoded into a FriendlyByteBuf, decoded again and
// handed to the receiving side's handler. Client-bound messages reach a client handler only for a
// player whose client runs here (see clientHere); every message is logged in sent.
public class SimpleChannel {
    // Which server players have their client in this process (set by the launcher).
    public static Predicate<ServerPlayer> clientHere = p -> FMLEnvironment.dist == Dist.CLIENT;
    // The server player whose client sends sendToServer messages (set by the launcher).
    public static Supplier<ServerPlayer> localPlayer = () -> null;
    private static List<Runnable> heldForClient;

    public record Sent(NetworkDirection direction, ServerPlayer player, Object message, int bytes, boolean handled) {}

    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final Deque<Sent> sent = new ArrayDeque<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public ResourceLocation getName() { return name; }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (byIndex.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Duplicate message " + index + " / " + messageType + " on channel " + name);
        }
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byType.put(messageType, codec);
        byIndex.put(index, codec);
    }

    // Every connection here carries this channel: both ends run the same mod.
    public boolean isRemotePresent(Connection manager) { return manager != null; }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        for (ServerPlayer player : target.players()) {
            sendTo(message, player);
        }
    }

    public <M> void sendTo(M message, ServerPlayer player) {
        deliver(message, NetworkDirection.PLAY_TO_CLIENT, player, clientHere.test(player));
    }

    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer.get(), true);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer player, boolean receiverHere) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(codec.index());
        codec.encoder().accept(message, buf);
        int bytes = buf.readableBytes();
        Codec<M> read = (Codec<M>) byIndex.get((int) buf.readUnsignedByte());
        M decoded = read.decoder().apply(buf);
        if (buf.readableBytes() > 0) {
            System.err.println("[network] " + buf.readableBytes() + " bytes left unread after decoding " + read.type().getSimpleName());
        }
        buf.release();
        Runnable receive = () -> {
            boolean handled = false;
            if (receiverHere) {
                NetworkEvent.Context ctx = new NetworkEvent.Context(direction, direction == NetworkDirection.PLAY_TO_SERVER ? player : null);
                read.handler().accept(decoded, () -> ctx);
                handled = ctx.getPacketHandled();
            }
            synchronized (sent) {
                sent.addLast(new Sent(direction, player, decoded, bytes, handled));
                while (sent.size() > 2000) sent.removeFirst();
            }
        };
        if (heldForClient != null && receiverHere && direction == NetworkDirection.PLAY_TO_CLIENT) heldForClient.add(receive);
        else receive.run();
    }

    // While a player logs in, the client-bound messages wait until its client has handled the login (set by the launcher).
    public static void holdClientBound() {
        heldForClient = new ArrayList<>();
    }

    public static void releaseClientBound() {
        for (int i = 0; heldForClient != null && i < heldForClient.size(); i++) heldForClient.get(i).run();
        heldForClient = null;
    }

    // Messages this channel carried, oldest first (the last 2000).
    public List<Sent> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public void clearSent() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
