// Stand-in for ACF's @CommandPermission annotation (not the real library): permission needed to run a command.
package pku.yim.magicsync.libs.acf.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CommandPermission {
    String value();
}
