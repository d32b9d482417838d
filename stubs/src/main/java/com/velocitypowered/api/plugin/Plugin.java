// Stand-in for the Velocity API.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks a plug-in's main class; the proxy reads it at run time.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();

    String name() default "";

    String version() default "";

    String description() default "";

    String[] authors() default {};

    /**
     * Velocity's annotation also has dependencies(), which this stub leaves out.
     */
    String url() default "";
}
