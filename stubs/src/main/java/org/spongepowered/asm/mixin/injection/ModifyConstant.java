// Stand-in for the host's org.spongepowered.asm.mixin.injection.ModifyConstant, not the real class.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ModifyConstant {
    /**
     * Lacks Mixin's slice, require and allow members.
     */
    String[] method() default {};
    Constant[] constant() default {};
    boolean remap() default true;
}
