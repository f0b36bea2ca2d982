// Stand-in for the IDE platform's xmlb XCollection: stores a collection property as XML elements.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XCollection {
  String propertyElementName() default "";

  Class<?>[] elementTypes() default {};

  String elementName() default "option";

  String valueAttributeName() default "value";

  Style style() default Style.v1;

  /** How the elements are written: v1 wraps them in an extra element, v2 does not. */
  enum Style {
    v1, v2
  }
}
