// Stand-in for ACF's @Subcommand annotation (not the real library): the words that select a subcommand.
package pku.yim.magicsync.libs.acf.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subcommand {
    String value();
}
