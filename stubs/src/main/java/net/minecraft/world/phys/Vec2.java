// Stand-in for the host's net.minecraft.world.phys.Vec2, not the real class.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 f_82462_ = new Vec2(0.0F, 0.0F);
    public final float f_82470_;
    public final float f_82471_;

    public Vec2(float x, float y) { f_82470_ = x; f_82471_ = y; }

    public Vec2 m_165903_(float s) { return new Vec2(f_82470_ * s, f_82471_ * s); }
    public Vec2 m_165910_(Vec2 o) { return new Vec2(f_82470_ + o.f_82470_, f_82471_ + o.f_82471_); }
    public float m_165914_() { return (float) Math.sqrt(f_82470_ * f_82470_ + f_82471_ * f_82471_); }
    @Override public boolean equals(Object o) { return o instanceof Vec2 v && v.f_82470_ == f_82470_ && v.f_82471_ == f_82471_; }
    @Override public int hashCode() { return Float.hashCode(f_82470_) * 31 + Float.hashCode(f_82471_); }
}
