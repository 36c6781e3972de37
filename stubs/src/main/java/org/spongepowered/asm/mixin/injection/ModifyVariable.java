// Stand-in for the host's org.spongepowered.asm.mixin.injection.ModifyVariable, not the real class.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ModifyVariable {
    /**
     * Lacks Mixin's ordinal, index and name selectors.
     */
    String[] method() default {};
    At at();
    boolean argsOnly() default false;
    boolean remap() default true;
}
