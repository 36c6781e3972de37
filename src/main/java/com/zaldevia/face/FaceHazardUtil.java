/*
 * Sorts entities and block states into hazard kinds for detection, and supplies the integer
 * geometry for scanning a spherical block region of a given range. Checks run in a fixed order and
 * the first match wins. Anything unmatched gives null.
 */
package com.zaldevia.face;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class FaceHazardUtil {

    public enum HazardKind {
        EXPLOSIVE,
        TRAP,
        CIRCUIT,
        SCULK
    }

    private FaceHazardUtil() {
    }

    public static boolean isHazardEntity(Entity entity) {
        return getHazardKind(entity) != null;
    }

    /**
     * Four entity types count as explosive. Every other entity, and null (since instanceof fails
     * on it), yields null, so entities never report TRAP, CIRCUIT or SCULK.
     */
    public static HazardKind getHazardKind(Entity entity) {
        if (entity instanceof PrimedTnt || entity instanceof MinecartTNT || entity instanceof Creeper || entity instanceof EndCrystal) {
            return HazardKind.EXPLOSIVE;
        }
        return null;
    }

    public static boolean isHazardBlock(BlockState state) {
        return getHazardKind(state) != null;
    }

    /**
     * Null states and states the first check rejects return null. Check order settles overlaps: a
     * state matching an earlier group is never reported under a later one. The instanceof tests
     * also accept subclasses of those block types.
     */
    public static HazardKind getHazardKind(BlockState state) {
        if (state == null || state.m_60795_()) {
            return null;
        }

        Block block = state.m_60734_();
        if (state.m_60713_(Blocks.f_50077_) || state.m_60713_(Blocks.f_50724_)) {
            return HazardKind.EXPLOSIVE;
        }
        if (state.m_60713_(Blocks.f_152500_) || state.m_60713_(Blocks.f_276595_) || state.m_60713_(Blocks.f_220858_)) {
            return HazardKind.SCULK;
        }
        if (block instanceof BasePressurePlateBlock
            || block instanceof TripWireBlock
            || block instanceof TripWireHookBlock
            || block instanceof ButtonBlock
            || block instanceof LeverBlock
            || state.m_60713_(Blocks.f_50039_)
            || state.m_60713_(Blocks.f_50032_)
            || state.m_60713_(Blocks.f_50040_)
            || state.m_60713_(Blocks.f_50110_)
            || state.m_60713_(Blocks.f_50716_)
            || state.m_60713_(Blocks.f_50061_)
            || state.m_60713_(Blocks.f_50286_)
            || state.m_60713_(Blocks.f_50325_)) {
            return HazardKind.TRAP;
        }
        if (state.m_60713_(Blocks.f_50088_)
            || state.m_60713_(Blocks.f_50146_)
            || state.m_60713_(Blocks.f_50328_)
            || state.m_60713_(Blocks.f_50455_)
            || state.m_60713_(Blocks.f_50174_)
            || state.m_60713_(Blocks.f_50123_)) {
            return HazardKind.CIRCUIT;
        }
        return null;
    }

    /**
     * Example: 19.5 gives 19, while 0.0 or any negative range gives 1.
     */
    public static int getRadiusInBlocks(double range) {
        // Whole-block radius, never below one block.
        return Math.max(1, (int) Math.floor(range));
    }

    /**
     * Returns how far up or down a column at offset dx, dz may reach while staying inside a sphere
     * of the given radius, or -1 when the column lies outside the circle. Example: radius 5 with
     * dx 3, dz 0 leaves 16, giving 4; dx 4, dz 4 leaves -7, giving -1.
     */
    public static int getMaxVerticalDelta(int radius, int dx, int dz) {
        int remaining = radius * radius - dx * dx - dz * dz;
        if (remaining < 0) {
            return -1;
        }
        return (int) Math.floor(Math.sqrt(remaining));
    }
}
