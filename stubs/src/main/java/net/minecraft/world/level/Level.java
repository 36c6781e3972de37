// Stand-in for the host's net.minecraft.world.level.Level, not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.LevelTicks;

/**
 * A level keeps its blocks (a map from position to state; air where absent), its block entities,
 * its scheduled ticks and its game time. Entities are kept by the subclasses (standinEntities()).
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private DamageSources damageSources;
    private long subTickCount;
    protected long gameTime;
    protected long dayTime;
    protected Difficulty difficulty = Difficulty.NORMAL;
    /** Every sound played in this level, "id source x y z", for tests to read. */
    public final List<String> standinSounds = Collections.synchronizedList(new ArrayList<>());

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public boolean m_5776_() { return f_46443_; }
    @Nullable public MinecraftServer m_7654_() { return null; }
    public Scoreboard m_6188_() { return scoreboard; }
    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }
    public RegistryAccess m_9598_() { return RegistryAccess.standin(); }
    public Difficulty m_46791_() { return difficulty; }
    public void standinSetDifficulty(Difficulty d) { difficulty = d; }

    @Override public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public void m_8615_(long time) { dayTime = time; }

    /** One game tick: advances time, runs due scheduled block ticks and block entity tickers. */
    public void standinTick() {
        gameTime++;
        dayTime++;
        blockTicks.m_193234_(m_46467_(), 65536, (pos, block) -> {
            BlockState state = m_8055_(pos);
            if (state.m_60713_(block) && this instanceof net.minecraft.server.level.ServerLevel sl) block.m_213897_(state, sl, pos, f_46441_);
        });
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            BlockState state = be.m_58900_();
            if (be.m_58901_() || !(state.m_60734_() instanceof EntityBlock eb)) continue;
            @SuppressWarnings("unchecked")
            BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) eb.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.m_58903_());
            if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
        }
    }

    @Override public long standinNextSubTickOrder() { return subTickCount++; }
    @Override public LevelTickAccess<Block> m_183326_() { return blockTicks; }
    @Override public LevelTickAccess<Fluid> m_183324_() { return fluidTicks; }

    // blocks

    /**
     * A client level in the same process may read its blocks and block entities from the server's
     * level of the same dimension (the host syncs them by packets): override to return it.
     */
    @Nullable protected Level standinMirror() { return null; }

    @Override public BlockState m_8055_(BlockPos pos) {
        Level mirror = standinMirror();
        if (mirror != null) return mirror.m_8055_(pos);
        // Outside the build height this returns plain air, while the game returns void air.
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }

    /**
     * Unlike the game, no neighbour or shape updates, lighting or client sync happen here, and
     * flags other than 64 and the recursion limit are ignored.
     */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        boolean moving = (flags & 64) != 0;
        if (state.m_60795_()) blocks.remove(pos); else blocks.put(pos, state);
        if (!f_46443_) old.m_60753_(this, pos, state, moving);
        else if (old.m_60734_() != state.m_60734_() && old.m_155947_()) m_46747_(pos);
        if (m_8055_(pos) != state) return true;
        if (state.m_155947_()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) state.m_60734_()).m_142194_(pos, state);
                if (be != null) m_151523_(be);
            } else {
                be.m_155250_(state);
            }
        }
        if (!f_46443_) state.m_60696_(this, pos, old, moving);
        return true;
    }

    /**
     * Air is always set here, while the game leaves any fluid at the position in place.
     */
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0)); }
    public boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }
    /**
     * The game drops loot-table items, plays break effects and leaves fluid, but this stub drops
     * one item of the block itself and sets air.
     */
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.m_49840_(this, pos, new net.minecraft.world.item.ItemStack(state.m_60734_()));
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public Stream<BlockState> m_45556_(AABB box) {
        List<BlockState> out = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_ - 1.0E-7D, box.f_82292_ - 1.0E-7D, box.f_82293_ - 1.0E-7D))) out.add(m_8055_(p));
        return out.stream();
    }
    /**
     * This always returns false, while the game checks the fluid states in the box.
     */
    public boolean m_45772_(AABB box) { return false; }
    /**
     * Every position within the build height counts as loaded here.
     */
    public boolean m_46805_(BlockPos pos) { return !m_151570_(pos); }
    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos); }
    /**
     * Any non-empty collision shape is accepted, while the game requires the block's top face to
     * be full.
     */
    public boolean m_46575_(BlockPos pos, Entity entity) { return !m_151570_(pos) && !m_8055_(pos).m_60812_(this, pos).m_83281_(); }
    /**
     * The heightmap type is ignored: every type gives one above the highest block with a collision
     * shape, or the minimum build height when there is none, while the game keeps separate
     * heightmaps per type.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = m_8055_(p);
            if (!s.m_60795_() && !s.m_60812_(this, p).m_83281_()) return y + 1;
        }
        return m_141937_();
    }
    /**
     * Every position is plains here.
     */
    public Holder<Biome> m_204166_(BlockPos pos) { return Holder.m_205709_(Biome.PLAINS); }
    /**
     * This does nothing here, while the game's levels send the change to clients or re-render it.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
    /**
     * This does nothing here, while the game notifies the six neighbouring blocks.
     */
    public void m_46672_(BlockPos pos, Block block) {
    }

    // block entities

    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) {
        Level mirror = standinMirror();
        if (mirror != null) return mirror.m_7702_(pos);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && be.m_58901_()) return null;
        return be;
    }
    public void m_151523_(BlockEntity be) {
        BlockPos pos = be.m_58899_();
        if (!m_8055_(pos).m_155947_()) return;
        be.m_142339_(this);
        be.m_6339_();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.m_7651_();
    }
    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }
    public Map<BlockPos, BlockEntity> standinBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    // entities

    public List<Entity> standinEntities() { return List.of(); }
    /**
     * The entity is never added and the result is always false, while the game adds it to the
     * world.
     */
    public boolean m_7967_(Entity entity) { return false; }
    public void m_7605_(Entity entity, byte event) {
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : standinEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); }
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : standinEntities()) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6249_(except, box, e -> !e.m_5833_()); }
    @Nullable public Entity m_6815_(int id) {
        for (Entity e : standinEntities()) if (e.m_19879_() == id) return e;
        return null;
    }
    @Nullable public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : standinEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    // sounds and particles: recorded, no output

    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        standinSounds.add(sound.m_11660_() + " " + source.m_12676_() + " " + x + " " + y + " " + z);
    }
    public void m_6269_(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), sound, source, volume, pitch);
    }
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        if (f_46443_) standinSounds.add(sound.m_11660_() + " " + source.m_12676_() + " " + x + " " + y + " " + z);
    }
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override public void close() {
    }
}
