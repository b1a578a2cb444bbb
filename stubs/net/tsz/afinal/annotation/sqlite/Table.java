/* Stand-in for afinal's @Table (not served by any registry): names the SQLite table FinalDb stores a class in. */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /** Table name; empty means the class name with '.' replaced by '_'. */
    String name() default "";
}
