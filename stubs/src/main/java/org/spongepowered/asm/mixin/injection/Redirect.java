// Stand-in for the host's org.spongepowered.asm.mixin.injection.Redirect, not the real class.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Redirect {
    /**
     * Lacks Mixin's slice, expect and allow members.
     */
    String[] method() default {};
    At at();
    int require() default -1;
    boolean remap() default true;
}
