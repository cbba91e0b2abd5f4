// Stand-in for ACF's @CommandCompletion annotation (not the real library): completion ids of the arguments, e.g. "@players @servers".
package pku.yim.magicsync.libs.acf.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandCompletion {
    String value();
}
