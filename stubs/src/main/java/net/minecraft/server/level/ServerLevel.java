// Stand-in for the host's net.minecraft.server.level.ServerLevel, not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * The spawn position is fixed at 0, 64, 0 in this stub, while the real level takes it from its
     * level data.
     */
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public long m_46467_() { return server == null ? super.m_46467_() : server.m_129921_(); }
    @Override public ServerScoreboard m_6188_() { return server.m_129896_(); }
    public BlockPos m_220360_() { return spawnPos; }

    /**
     * This stub ignores every argument, shows nothing and returns 0. The real level sends the
     * particles to nearby players and returns how many were sent them.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    @Override public List<Entity> standinEntities() { return new ArrayList<>(entities.values()); }
    @Override public List<ServerPlayer> m_6907_() { return new ArrayList<>(players); }
    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players) if (filter.test(p)) out.add(p);
        return out;
    }
    @Nullable public Entity m_8791_(UUID id) { return entities.get(id); }

    /** Adds a new entity (not a player) to the level; fires EntityJoinLevelEvent, which may refuse it. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity instanceof ServerPlayer player) { m_8834_(player); return true; }
        if (entities.containsKey(entity.m_20148_())) return false;
        entity.m_284535_(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** Adds a player; the launcher fires the player's own events. */
    public void m_8834_(ServerPlayer player) {
        player.m_284535_(this);
        entities.put(player.m_20148_(), player);
        if (!players.contains(player)) players.add(player);
    }

    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        entities.remove(player.m_20148_(), player);
        players.remove(player);
    }

    /** One server tick of this level: time, block ticks, then every entity; removed entities leave the level. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        standinTick();
        for (Entity entity : standinEntities()) {
            if (entity.m_213877_()) continue;
            if (entity instanceof ServerPlayer player) {
                player.m_8119_();
                player.m_9240_();
                for (ItemEntity item : m_6443_(ItemEntity.class, player.m_20191_().m_82377_(1.0D, 0.5D, 1.0D), e -> !e.m_213877_())) item.m_6123_(player);
            } else if (!entity.m_20159_()) {
                entity.m_8119_();
            }
        }
        entities.values().removeIf(e -> {
            if (!e.m_213877_() || e instanceof ServerPlayer) return false;
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
            return true;
        });
    }
}
