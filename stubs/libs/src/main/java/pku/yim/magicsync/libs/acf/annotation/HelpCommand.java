// Stand-in for ACF's @HelpCommand annotation (not the real library): the help subcommand, also run with no or an unknown subcommand.
package pku.yim.magicsync.libs.acf.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HelpCommand {
}
