// Stand-in for ACF's @Syntax annotation (not the real library): argument syntax shown in help and usage.
package pku.yim.magicsync.libs.acf.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Syntax {
    String value();
}
