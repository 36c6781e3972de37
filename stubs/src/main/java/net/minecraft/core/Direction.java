// Stand-in for the host's net.minecraft.core.Direction, not the real class.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int sx, sy, sz, data2d;

    Direction(int sx, int sy, int sz, int data2d) { this.sx = sx; this.sy = sy; this.sz = sz; this.data2d = data2d; }

    public int m_122429_() { return sx; }
    public int m_122430_() { return sy; }
    public int m_122431_() { return sz; }
    public Vec3i m_122436_() { return new Vec3i(sx, sy, sz); }
    public Axis m_122434_() { return sx != 0 ? Axis.X : sy != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection m_122421_() { return sx + sy + sz > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    public String m_122433_() { return name().toLowerCase(java.util.Locale.ROOT); }
    public String m_7912_() { return m_122433_(); }
    public int m_122411_() { return ordinal(); }
    public int m_122416_() { return data2d; }
    public float m_122435_() { return (float) ((data2d & 3) * 90); }

    public Direction m_122424_() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }
    public Direction m_122427_() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction m_122428_() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> throw new IllegalStateException("Unable to get CCW facing of " + this); };
    }

    /**
     * Negative indexes wrap with floorMod, so -1 gives index 5, EAST; the game takes the absolute
     * remainder, so -1 gives index 1, UP.
     */
    public static Direction m_122376_(int i) { return values()[Math.floorMod(i, 6)]; }
    public static Direction m_122407_(int i) {
        // floorMod turns -1 into 3, which is EAST here; the game's absolute remainder turns -1
        // into 1, which is WEST.
        int k = Math.floorMod(i, 4);
        for (Direction d : values()) if (d.data2d == k) return d;
        return NORTH;
    }
    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0D + 0.5D) & 3); }
    public static Direction m_122402_(String name) {
        for (Direction d : values()) if (d.m_122433_().equals(name)) return d;
        return null;
    }
    public static Direction m_122372_(double x, double y, double z) {
        // Because the search starts from -Double.MAX_VALUE, a zero vector gives DOWN, the first
        // constant; the game starts from Float.MIN_VALUE, so a zero vector gives NORTH.
        Direction best = NORTH; double bd = -Double.MAX_VALUE;
        for (Direction d : values()) { double v = x * d.sx + y * d.sy + z * d.sz; if (v > bd) { bd = v; best = d; } }
        return best;
    }
    public static Direction m_122366_(Vec3 v) { return m_122372_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public static Direction m_122387_(Axis axis, AxisDirection ad) {
        for (Direction d : values()) if (d.m_122434_() == axis && d.m_122421_() == ad) return d;
        return NORTH;
    }

    public enum Axis {
        X, Y, Z;
        public String m_122477_() { return name().toLowerCase(java.util.Locale.ROOT); }
        public boolean m_122478_() { return this == Y; }
        public boolean m_122479_() { return this != Y; }
        public int m_7863_(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int s) { step = s; }
        public int m_122540_() { return step; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final Direction[] faces;
        Plane(Direction... f) { faces = f; }
        public boolean test(Direction d) { for (Direction f : faces) if (f == d) return true; return false; }
        @Override public java.util.Iterator<Direction> iterator() { return java.util.Arrays.asList(faces).iterator(); }
    }
}
