/*
 * Mixin accessor interface that exposes fields of a Particle. Callers can read and write the
 * current position (x, y, z), the previous position (xo, yo, zo), age and the removed flag, and
 * can read lifetime. Mixin generates the bodies, so callers cast a Particle to this interface.
 */
package com.zaldevia.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface ParticleAccessor {
    @Accessor("x")
    double cyberpunk$getX();

    @Accessor("x")
    void cyberpunk$setX(double value);

    @Accessor("y")
    double cyberpunk$getY();

    @Accessor("y")
    void cyberpunk$setY(double value);

    @Accessor("z")
    double cyberpunk$getZ();

    @Accessor("z")
    void cyberpunk$setZ(double value);

    @Accessor("xo")
    double cyberpunk$getXo();

    @Accessor("xo")
    void cyberpunk$setXo(double value);

    @Accessor("yo")
    double cyberpunk$getYo();

    @Accessor("yo")
    void cyberpunk$setYo(double value);

    @Accessor("zo")
    double cyberpunk$getZo();

    @Accessor("zo")
    void cyberpunk$setZo(double value);

    @Accessor("age")
    int cyberpunk$getAge();

    @Accessor("age")
    void cyberpunk$setAge(int value);

    /**
     * Only a getter is declared for lifetime, so it can be read but not changed through this
     * interface.
     */
    @Accessor("lifetime")
    int cyberpunk$getLifetime();

    @Accessor("removed")
    boolean cyberpunk$isRemoved();

    @Accessor("removed")
    void cyberpunk$setRemoved(boolean value);

}
