// Stand-in for ACF's @CommandAlias annotation (not the real library): root command names, separated by "|".
package pku.yim.magicsync.libs.acf.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandAlias {
    String value();
}
