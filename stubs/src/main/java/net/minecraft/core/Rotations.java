// Stand-in for the host's net.minecraft.core.Rotations, not the real class.
package net.minecraft.core;

public class Rotations {
    protected final float x, y, z;
    /**
     * Keeps each angle as given; the real class takes it modulo 360 and turns NaN or infinity into
     * 0.
     */
    public Rotations(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public float m_123156_() { return x; }
    public float m_123157_() { return y; }
    public float m_123158_() { return z; }
    @Override public boolean equals(Object o) { return o instanceof Rotations r && r.x == x && r.y == y && r.z == z; }
    @Override public int hashCode() { return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z); }
}
