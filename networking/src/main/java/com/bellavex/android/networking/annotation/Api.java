package com.bellavex.android.networking.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Api {

    /**
     * String resource id; resolved with Context.getString to form the base url.
     */
    int baseUrl();
    int version() default -1; /* -1 means no version segment is appended to the base url */
    Class<?> errorResponse();
}
