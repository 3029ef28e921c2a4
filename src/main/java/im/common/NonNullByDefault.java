package im.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose fields, parameters and results are not null unless marked @Nullable. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NonNullByDefault
{}
