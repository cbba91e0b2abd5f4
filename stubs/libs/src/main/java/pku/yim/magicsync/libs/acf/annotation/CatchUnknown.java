// Stand-in for ACF's @CatchUnknown annotation (not the real library): the command run for an unknown subcommand.
package pku.yim.magicsync.libs.acf.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CatchUnknown {
}
