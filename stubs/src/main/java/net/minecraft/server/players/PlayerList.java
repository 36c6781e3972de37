// Stand-in for the host's net.minecraft.server.players.PlayerList, not the real class.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Online players and operators (by profile id, level 4). Adding/removing fires no events.
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer m_7873_() { return server; }

    public void standinAdd(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        playersByUUID.put(player.m_20148_(), player);
    }

    public void standinRemove(ServerPlayer player) {
        players.remove(player);
        playersByUUID.remove(player.m_20148_(), player);
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public int m_11309_() { return players.size(); }

    public ServerPlayer m_11259_(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public String[] m_11291_() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) names[i] = players.get(i).m_36316_().getName();
        return names;
    }

    /**
     * Always grants level 4, whereas the real class takes the level from the server's operator
     * setting.
     */
    public void m_5749_(GameProfile profile) { ops.put(profile.getId(), 4); }

    public void m_5750_(GameProfile profile) { ops.remove(profile.getId()); }

    public boolean m_11303_(GameProfile profile) { return ops.containsKey(profile.getId()); }

    public int standinOpLevel(GameProfile profile) { return profile == null ? 0 : ops.getOrDefault(profile.getId(), 0); }

    public void m_11268_(Packet<?> packet) {
        for (ServerPlayer p : players) if (p.f_8906_ != null) p.f_8906_.m_9829_(packet);
    }

    /**
     * The overlay flag is ignored here, while the real class sends an overlay message to the
     * action bar.
     */
    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer p : players) p.m_213846_(message);
    }
}
