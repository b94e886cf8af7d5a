// Stand-in for the service framework, which cannot be had here: only what the service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USParam {
    String name();

    String tips() default "";
}
