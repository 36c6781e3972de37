/*
 * Holds one bubble's state: fixed ids and dimension, plus a mutable center, radius, slowPct,
 * flags, end tick, follow flag and labels. The constructor and setters enforce the same rules:
 * radius floored at 0, slowPct through TemporalMath.clampSlowPct, and null strings replaced.
 * contains and the chunk-range methods test the circle on x and z only, and toTag and fromTag
 * round-trip the state through a CompoundTag under matching key names.
 */
package com.zaldevia.sandevistan;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class TemporalBubble {
    private final UUID bubbleId;
    private final UUID ownerId;
    private final ResourceKey<Level> dimension;

    /**
     * Center and the fields after it can change after construction. startTick has no setter, while
     * bubbleId, ownerId and dimension are final.
     */
    private double centerX;
    private double centerY;
    private double centerZ;
    private double radius;
    private double slowPct;
    private int flags;
    private long startTick;
    private long endTick;
    private boolean followsOwner;
    private String sourcePowerId;
    private String debugLabel;

    public TemporalBubble(
            UUID bubbleId,
            UUID ownerId,
            ResourceKey<Level> dimension,
            double centerX,
            double centerY,
            double centerZ,
            double radius,
            double slowPct,
            int flags,
            long startTick,
            long endTick,
            boolean followsOwner,
            String sourcePowerId,
            String debugLabel) {
        this.bubbleId = bubbleId;
        this.ownerId = ownerId;
        this.dimension = dimension;
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        // Negative radii become 0, and null labels become empty strings; fromTag goes through this
        // constructor, so loaded values get the same clamping.
        this.radius = Math.max(0.0D, radius);
        this.slowPct = TemporalMath.clampSlowPct(slowPct);
        this.flags = flags;
        this.startTick = startTick;
        this.endTick = endTick;
        this.followsOwner = followsOwner;
        this.sourcePowerId = sourcePowerId == null ? "" : sourcePowerId;
        this.debugLabel = debugLabel == null ? "" : debugLabel;
    }

    public UUID bubbleId() {
        return bubbleId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public double centerX() {
        return centerX;
    }

    public double centerY() {
        return centerY;
    }

    public double centerZ() {
        return centerZ;
    }

    public double radius() {
        return radius;
    }

    public double slowPct() {
        return slowPct;
    }

    public int flags() {
        return flags;
    }

    public long startTick() {
        return startTick;
    }

    public long endTick() {
        return endTick;
    }

    public boolean followsOwner() {
        return followsOwner;
    }

    public String sourcePowerId() {
        return sourcePowerId;
    }

    public String debugLabel() {
        return debugLabel;
    }

    public void setCenter(double centerX, double centerY, double centerZ) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
    }

    public void setRadius(double radius) {
        this.radius = Math.max(0.0D, radius);
    }

    public void setSlowPct(double slowPct) {
        this.slowPct = TemporalMath.clampSlowPct(slowPct);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setEndTick(long endTick) {
        this.endTick = endTick;
    }

    public void setFollowsOwner(boolean followsOwner) {
        this.followsOwner = followsOwner;
    }

    public void setSourcePowerId(String sourcePowerId) {
        this.sourcePowerId = sourcePowerId == null ? "" : sourcePowerId;
    }

    public void setDebugLabel(String debugLabel) {
        this.debugLabel = debugLabel == null ? "" : debugLabel;
    }

    /**
     * A circle test on x and z only; y is ignored. A negative epsilon counts as 0. With a center
     * at (0,0), radius 4 and epsilon 0.5, the point (3,3) gives 18 ≤ 20.25, so it is inside.
     */
    public boolean contains(double x, double z, double epsilon) {
        double dx = x - centerX;
        double dz = z - centerZ;
        double r = radius + Math.max(0.0D, epsilon);
        return dx * dx + dz * dz <= r * r;
    }

    public int minChunkX(double epsilon) {
        // Shifting right by 4 turns the block x into a chunk x; the arithmetic shift rounds toward
        // negative infinity, so block 18 gives chunk 1 and block -1 gives chunk -1. The other
        // three methods work the same way on the other edges.
        return BlockPos.m_274561_(centerX - radius - Math.max(0.0D, epsilon), 0.0D, 0.0D).m_123341_() >> 4;
    }

    public int maxChunkX(double epsilon) {
        return BlockPos.m_274561_(centerX + radius + Math.max(0.0D, epsilon), 0.0D, 0.0D).m_123341_() >> 4;
    }

    public int minChunkZ(double epsilon) {
        return BlockPos.m_274561_(0.0D, 0.0D, centerZ - radius - Math.max(0.0D, epsilon)).m_123343_() >> 4;
    }

    public int maxChunkZ(double epsilon) {
        return BlockPos.m_274561_(0.0D, 0.0D, centerZ + radius + Math.max(0.0D, epsilon)).m_123343_() >> 4;
    }

    /**
     * Key names here must match the ones fromTag reads.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("bubbleId", bubbleId);
        tag.m_128362_("ownerId", ownerId);
        tag.m_128359_("dimension", dimension.m_135782_().toString());
        tag.m_128347_("centerX", centerX);
        tag.m_128347_("centerY", centerY);
        tag.m_128347_("centerZ", centerZ);
        tag.m_128347_("radius", radius);
        tag.m_128347_("slowPct", slowPct);
        tag.m_128405_("flags", flags);
        tag.m_128356_("startTick", startTick);
        tag.m_128356_("endTick", endTick);
        tag.m_128379_("followsOwner", followsOwner);
        tag.m_128359_("sourcePowerId", sourcePowerId);
        tag.m_128359_("debugLabel", debugLabel);
        return tag;
    }

    public static TemporalBubble fromTag(CompoundTag tag, ResourceKey<Level> fallbackDimension) {
        // The fallback dimension is used when the tag lacks a dimension key or its string does not
        // parse to a non-null ResourceLocation.
        ResourceKey<Level> dimension = fallbackDimension;
        if (tag.m_128441_("dimension")) {
            ResourceLocation parsed = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
            if (parsed != null) {
                dimension = ResourceKey.m_135785_(Registries.f_256858_, parsed);
            }
        }

        return new TemporalBubble(
                tag.m_128342_("bubbleId"),
                tag.m_128342_("ownerId"),
                dimension,
                tag.m_128459_("centerX"),
                tag.m_128459_("centerY"),
                tag.m_128459_("centerZ"),
                tag.m_128459_("radius"),
                tag.m_128459_("slowPct"),
                tag.m_128451_("flags"),
                tag.m_128454_("startTick"),
                tag.m_128454_("endTick"),
                tag.m_128471_("followsOwner"),
                tag.m_128461_("sourcePowerId"),
                tag.m_128461_("debugLabel"));
    }
}
