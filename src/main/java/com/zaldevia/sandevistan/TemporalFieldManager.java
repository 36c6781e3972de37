/*
 * Keeps the temporal bubbles of one server level and answers slow-percentage queries against them.
 * Each bubble sits in the id map and is mirrored into two indexes, chunk column → ids and owner →
 * ids, which addBubble, removeBubble and tick keep in step through indexBubble and unindexBubble.
 * tick expires timed bubbles, drops or moves owner-following ones and re-indexes those that moved.
 * Queries read only the ids of one chunk column or one owner and take the largest slowPct among
 * bubbles containing the point. A cache valid for one game time holds block-position world
 * results, and a dirty flag records adds and removals until clearDirty is called.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.config.ZaldeviaServerConfig;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

/**
 * Per-level set of {@link TemporalBubble}s with dual indexing:
 * by chunk column key (for world queries) and by owner UUID (for personal queries).
 * <p>
 * Authority-only. The dimension-level singleton lives behind {@link TemporalFieldRegistry}.
 */
public final class TemporalFieldManager {

    private final ServerLevel level;
    /**
     * Primary store keyed by bubble id. It is insertion-ordered, so tick visits bubbles in the
     * order they were added; the index maps gain and lose entries only together with this map.
     */
    private final Map<UUID, TemporalBubble> bubbles = new LinkedHashMap<>();
    /** bubbleId -> chunk column keys it currently touches (for efficient removal). */
    private final Map<UUID, long[]> bubbleColumns = new LinkedHashMap<>();
    /** ownerId -> set of bubble IDs owned by that player. */
    private final Map<UUID, ObjectOpenHashSet<UUID>> bubblesByOwner = new LinkedHashMap<>();
    /** chunkColumnKey -> set of bubble IDs touching that column. */
    private final Long2ObjectOpenHashMap<ObjectOpenHashSet<UUID>> bubblesByChunk = new Long2ObjectOpenHashMap<>();
    /** Per-tick world-slow cache: block XZ key -> slow %, keyed by level game time. */
    private final Long2DoubleOpenHashMap worldSlowCache = new Long2DoubleOpenHashMap();
    /**
     * Game time for which worldSlowCache is valid; starting at Long.MIN_VALUE makes the first tick
     * or query clear the cache and stamp the time.
     */
    private long cacheTick = Long.MIN_VALUE;
    /**
     * Starts true, so a new manager reports a change; addBubble and removeBubble set it, and only
     * clearDirty resets it.
     */
    private boolean dirty = true;

    public TemporalFieldManager(ServerLevel level) {
        this.level = level;
        // -1 marks a cache miss; stored results are never negative because every query starts at
        // 0.0 and only takes maxima.
        this.worldSlowCache.defaultReturnValue(-1.0);
    }

    public ServerLevel level() {
        return level;
    }

    public Collection<TemporalBubble> bubbles() {
        // Read-only view backed by the live map, so later adds and removals show through it.
        return Collections.unmodifiableCollection(bubbles.values());
    }

    public boolean hasBubbles() {
        return !bubbles.isEmpty();
    }

    /**
     * Called once per game tick: expires timed bubbles, removes owner-following bubbles whose
     * owner is gone, moves the rest onto their owner and re-indexes only those whose center
     * actually changed.
     */
    public void tick() {
        long now = level.m_46467_();
        if (cacheTick != now) {
            cacheTick = now;
            worldSlowCache.clear();
        }

        // With no bubbles there is nothing to update; a pending removal stays dirty until synced.
        if (bubbles.isEmpty()) {
            return;
        }

        // Changes are collected first and applied after the loop, because removeBubble deletes
        // from the map being iterated.
        List<TemporalBubble> toReindex = new ArrayList<>();
        List<UUID> toRemove = new ArrayList<>();
        for (TemporalBubble bubble : bubbles.values()) {
            // An endTick of 0 or less means no expiry; with endTick 200 the bubble still exists at
            // time 200 and is removed at 201.
            if (bubble.endTick() > 0 && now > bubble.endTick()) {
                toRemove.add(bubble.bubbleId());
                continue;
            }
            if (bubble.followsOwner()) {
                Player owner = level.m_46003_(bubble.ownerId());
                // The bubble is dropped when the owner is not found in this level or the second
                // check on the owner reports true.
                if (owner == null || owner.m_213877_()) {
                    toRemove.add(bubble.bubbleId());
                    continue;
                }
                double oldX = bubble.centerX();
                double oldY = bubble.centerY();
                double oldZ = bubble.centerZ();
                // The center is moved before re-indexing, so the later unindex must use the column
                // keys stored in bubbleColumns rather than bounds computed from the new center.
                bubble.setCenter(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
                if (Double.compare(oldX, bubble.centerX()) != 0
                    || Double.compare(oldY, bubble.centerY()) != 0
                    || Double.compare(oldZ, bubble.centerZ()) != 0) {
                    toReindex.add(bubble);
                }
            }
        }
        for (UUID id : toRemove) {
            removeBubble(id);
        }
        for (TemporalBubble bubble : toReindex) {
            reindexBubble(bubble);
        }
    }

    /**
     * Replacing an existing id first unindexes the old entry by its stored columns, so no stale
     * column or owner entries remain; this also holds when the same mutated instance is passed
     * again, as updateBubble does.
     */
    public void addBubble(TemporalBubble bubble) {
        TemporalBubble existing = bubbles.put(bubble.bubbleId(), bubble);
        if (existing != null) {
            unindexBubble(existing);
        }
        indexBubble(bubble);
        this.dirty = true;
    }

    public void updateBubble(TemporalBubble bubble) {
        addBubble(bubble);
    }

    public void removeBubble(UUID bubbleId) {
        TemporalBubble bubble = bubbles.remove(bubbleId);
        // Unknown ids are ignored and leave the dirty flag unchanged.
        if (bubble == null) return;
        unindexBubble(bubble);
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    // ---- Queries ----

    /**
     * Max slow-% from ALL bubbles at a world position.
     */
    public double queryWorldSlowPctAt(BlockPos pos) {
        // Results are cached per XZ block column for the current game time: y is fixed to 0, so
        // all heights share one entry, and the block center is tested.
        if (bubbles.isEmpty()) return 0.0;
        long now = level.m_46467_();
        if (cacheTick != now) {
            cacheTick = now;
            worldSlowCache.clear();
        }
        long key = BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_());
        double cached = worldSlowCache.get(key);
        if (cached >= 0) return cached;

        // >> 4 floors for negative coordinates: block x = -1 falls in chunk -1, and x = 15 falls
        // in chunk 0.
        long columnKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        ObjectOpenHashSet<UUID> ids = bubblesByChunk.get(columnKey);
        double result = 0.0;
        // Only bubbles indexed in this chunk column are tested; the result is the strongest slow
        // among those containing the point, or 0 when none does.
        if (ids != null && !ids.isEmpty()) {
            double epsilon = ZaldeviaServerConfig.getTemporalQueryEpsilon();
            double x = pos.m_123341_() + 0.5;
            double z = pos.m_123343_() + 0.5;
            for (UUID id : ids) {
                TemporalBubble bubble = bubbles.get(id);
                if (bubble == null) continue;
                if (bubble.contains(x, z, epsilon)) {
                    result = Math.max(result, bubble.slowPct());
                }
            }
        }
        worldSlowCache.put(key, result);
        return result;
    }

    /**
     * Max slow-% from ALL bubbles at a world XZ position.
     */
    public double queryWorldSlowPctAt(double x, double z) {
        // Uncached variant that tests the exact point. The coordinates are first turned into a
        // block position to find the chunk column, so x = -0.5 falls in block -1 and therefore in
        // chunk -1.
        if (bubbles.isEmpty()) return 0.0;
        BlockPos tmp = BlockPos.m_274561_(x, 0, z);
        long columnKey = ChunkPos.m_45589_(tmp.m_123341_() >> 4, tmp.m_123343_() >> 4);
        ObjectOpenHashSet<UUID> ids = bubblesByChunk.get(columnKey);
        if (ids == null || ids.isEmpty()) return 0.0;
        double result = 0.0;
        double epsilon = ZaldeviaServerConfig.getTemporalQueryEpsilon();
        for (UUID id : ids) {
            TemporalBubble bubble = bubbles.get(id);
            if (bubble == null) continue;
            if (bubble.contains(x, z, epsilon)) {
                result = Math.max(result, bubble.slowPct());
            }
        }
        return result;
    }

    /**
     * Speed scale = 1.0 - worldSlowPct, clamped.
     */
    public double queryWorldSpeedScaleAt(BlockPos pos) {
        return TemporalMath.speedScaleFromSlow(queryWorldSlowPctAt(pos));
    }

    public double queryWorldSpeedScaleAt(double x, double z) {
        return TemporalMath.speedScaleFromSlow(queryWorldSlowPctAt(x, z));
    }

    /**
     * Max slow-% from the player's own bubbles at the player's position.
     */
    public double queryOwnSlowPctAt(Player player) {
        if (bubbles.isEmpty()) return 0.0;
        // Looks only at bubbles this player owns, through the owner index, tested at the player's
        // own XZ position.
        ObjectOpenHashSet<UUID> ids = bubblesByOwner.get(player.m_20148_());
        if (ids == null || ids.isEmpty()) return 0.0;
        double result = 0.0;
        double epsilon = ZaldeviaServerConfig.getTemporalQueryEpsilon();
        double x = player.m_20185_();
        double z = player.m_20189_();
        for (UUID id : ids) {
            TemporalBubble bubble = bubbles.get(id);
            if (bubble == null) continue;
            if (bubble.contains(x, z, epsilon)) {
                result = Math.max(result, bubble.slowPct());
            }
        }
        return result;
    }

    /**
     * Effective slow-% for any entity. For players, uses player-aware formula.
     * For mobs, uses plain world-slow.
     */
    public double queryEffectiveSlowForEntity(Entity entity) {
        if (entity instanceof Player player) {
            return queryEffectiveSlowForPlayer(player);
        }
        return queryWorldSlowPctAt(entity.m_20185_(), entity.m_20189_());
    }

    public double queryEffectiveSpeedScaleForEntity(Entity entity) {
        return TemporalMath.speedScaleFromSlow(queryEffectiveSlowForEntity(entity));
    }

    /**
     * Effective slow-% for a player standing in possibly-overlapping fields.
     */
    public double queryEffectiveSlowForPlayer(Player player) {
        // The player's own bubbles cancel world slow: world 0.8 with own 0.8 gives 0, and world
        // 0.8 with own 0.5 gives 0.3.
        return TemporalMath.resolveEffectiveSlow(
            queryWorldSlowPctAt(player.m_20185_(), player.m_20189_()),
            queryOwnSlowPctAt(player));
    }

    public double queryEffectiveSpeedScaleForPlayer(Player player) {
        return TemporalMath.speedScaleFromSlow(queryEffectiveSlowForPlayer(player));
    }

    /**
     * Returns true if the block at the given position is inside a frozen (100% slow) zone.
     */
    public boolean queryIsFrozenAt(BlockPos pos) {
        return TemporalMath.isFrozen(queryWorldSlowPctAt(pos), ZaldeviaServerConfig.getTemporalQueryEpsilon());
    }

    /**
     * Returns all bubbles that contain the given position.
     */
    public List<TemporalBubble> queryRelevantBubbles(BlockPos pos) {
        return queryRelevantBubbles(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
    }

    /**
     * Returns a new list of the bubbles containing the point, in hash-set order, or an immutable
     * empty list when there are none.
     */
    public List<TemporalBubble> queryRelevantBubbles(double x, double z) {
        if (bubbles.isEmpty()) return List.of();
        BlockPos tmp = BlockPos.m_274561_(x, 0, z);
        long columnKey = ChunkPos.m_45589_(tmp.m_123341_() >> 4, tmp.m_123343_() >> 4);
        ObjectOpenHashSet<UUID> ids = bubblesByChunk.get(columnKey);
        if (ids == null || ids.isEmpty()) return List.of();
        List<TemporalBubble> result = new ArrayList<>();
        double epsilon = ZaldeviaServerConfig.getTemporalQueryEpsilon();
        for (UUID id : ids) {
            TemporalBubble bubble = bubbles.get(id);
            if (bubble != null && bubble.contains(x, z, epsilon)) {
                result.add(bubble);
            }
        }
        return result;
    }

    /**
     * Gathers every bubble indexed in the (2r+1)×(2r+1) chunk square around center, with no
     * containment test; radius 1 scans 9 columns. The id set removes duplicates for bubbles
     * spanning several columns, and a negative radius scans nothing and returns an empty list.
     */
    public List<TemporalBubble> collectBubblesAround(BlockPos center, int chunkRadius) {
        if (bubbles.isEmpty()) return List.of();
        ObjectOpenHashSet<UUID> ids = new ObjectOpenHashSet<>();
        int centerChunkX = center.m_123341_() >> 4;
        int centerChunkZ = center.m_123343_() >> 4;
        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                ObjectOpenHashSet<UUID> column = bubblesByChunk.get(ChunkPos.m_45589_(centerChunkX + dx, centerChunkZ + dz));
                if (column == null || column.isEmpty()) continue;
                ids.addAll(column);
            }
        }
        if (ids.isEmpty()) return List.of();
        List<TemporalBubble> result = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            TemporalBubble bubble = bubbles.get(id);
            if (bubble != null) result.add(bubble);
        }
        return result;
    }

    @Nullable
    public TemporalBubble getBubble(UUID bubbleId) {
        return bubbles.get(bubbleId);
    }

    // ---- Internal indexing ----

    private void reindexBubble(TemporalBubble bubble) {
        unindexBubble(bubble);
        indexBubble(bubble);
    }

    /**
     * Registers the bubble in each chunk column of its epsilon-widened chunk bounds, row by row,
     * and records those keys so unindexBubble can later undo exactly this set. A bubble spanning
     * chunks -1..1 on both axes goes into 9 columns.
     */
    private void indexBubble(TemporalBubble bubble) {
        double epsilon = ZaldeviaServerConfig.getTemporalQueryEpsilon();
        int minX = bubble.minChunkX(epsilon);
        int maxX = bubble.maxChunkX(epsilon);
        int minZ = bubble.minChunkZ(epsilon);
        int maxZ = bubble.maxChunkZ(epsilon);
        int columnCount = (maxX - minX + 1) * (maxZ - minZ + 1);
        long[] columns = new long[columnCount];
        int index = 0;
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                long key = ChunkPos.m_45589_(cx, cz);
                columns[index++] = key;
                ObjectOpenHashSet<UUID> set = bubblesByChunk.computeIfAbsent(key, k -> new ObjectOpenHashSet<>());
                set.add(bubble.bubbleId());
            }
        }
        bubbleColumns.put(bubble.bubbleId(), columns);
        bubblesByOwner.computeIfAbsent(bubble.ownerId(), k -> new ObjectOpenHashSet<>()).add(bubble.bubbleId());
        // Invalidate cache.
        worldSlowCache.clear();
    }

    /**
     * Removes the bubble from the columns recorded when it was indexed, not from recomputed ones,
     * and drops sets that become empty so both indexes hold only non-empty entries. The null
     * checks let it run on a bubble that was never indexed.
     */
    private void unindexBubble(TemporalBubble bubble) {
        long[] columns = bubbleColumns.remove(bubble.bubbleId());
        if (columns != null) {
            for (long key : columns) {
                ObjectOpenHashSet<UUID> set = bubblesByChunk.get(key);
                if (set != null) {
                    set.remove(bubble.bubbleId());
                    if (set.isEmpty()) {
                        bubblesByChunk.remove(key);
                    }
                }
            }
        }
        ObjectOpenHashSet<UUID> ownerSet = bubblesByOwner.get(bubble.ownerId());
        if (ownerSet != null) {
            ownerSet.remove(bubble.bubbleId());
            if (ownerSet.isEmpty()) {
                bubblesByOwner.remove(bubble.ownerId());
            }
        }
        // Any change in membership can alter cached slow values, so the per-tick cache is cleared.
        worldSlowCache.clear();
    }
}
