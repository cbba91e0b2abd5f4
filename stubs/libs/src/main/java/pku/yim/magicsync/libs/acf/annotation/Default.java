// Stand-in for ACF's @Default annotation (not the real library): the command run without a subcommand, or a missing argument's value.
package pku.yim.magicsync.libs.acf.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Default {
    String value() default "";
}
