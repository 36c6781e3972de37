// Stand-in for the host's org.spongepowered.asm.mixin.injection.At, not the real class.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();
    String target() default "";
    int ordinal() default -1;
    int opcode() default -1;
    // Lacks Mixin's by, args and slice members.
    Shift shift() default Shift.NONE;
    boolean remap() default true;

    enum Shift { NONE, BEFORE, AFTER, BY }
}
