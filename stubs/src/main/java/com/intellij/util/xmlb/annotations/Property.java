// Stand-in for the IDE platform's xmlb Property: how a bean property is stored in XML.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
  boolean surroundWithTag() default true;

  /** Whether the bean's own properties are written inline in the owner's element. */
  boolean flat() default false;
}
