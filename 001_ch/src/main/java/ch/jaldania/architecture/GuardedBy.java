package ch.jaldania.architecture;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents which lock, or which thread, guards a field
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface GuardedBy {
    /**
     * No default, so every use must name its guard. The annotation stays in class files but cannot
     * be read by reflection at run time.
     */
    GuardedByLock lock();
}
