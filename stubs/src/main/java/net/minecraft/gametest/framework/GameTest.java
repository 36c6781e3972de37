// Stand-in for the host's net.minecraft.gametest.framework.GameTest, not the real class.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int m_177043_() default 100;
    String m_177045_() default "defaultBatch";
    String m_177046_() default "";
    String templateNamespace() default "";
}
