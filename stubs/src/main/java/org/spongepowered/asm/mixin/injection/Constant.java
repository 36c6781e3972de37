// Stand-in for the host's org.spongepowered.asm.mixin.injection.Constant, not the real class.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.CLASS)
public @interface Constant {
    float floatValue() default 0.0F;
    long longValue() default 0L;
}
