/*
 * Stand-in for inspektr-core 0.7.0's annotation of this name, which no registry serves alone: it serves
 * compilation only (scope provided); the real jar ships in the CAS web application's WEB-INF/lib.
 */
package org.inspektr.common.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GreaterThan {

    int value();
}
