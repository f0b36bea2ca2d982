// Stand-in for the IDE platform's xmlb Property: how a bean property is stored in XML.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
  boolean surroundWithTag() default true;

  /** Stores the bean's own properties in the enclosing tag, with no tag of its own. */
  boolean flat() default false;
}
