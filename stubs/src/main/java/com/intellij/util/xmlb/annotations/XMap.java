// Stand-in for the IDE platform's xmlb XMap: stores a map property as XML entries.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XMap {
  String propertyElementName() default "";

  String entryTagName() default "entry";

  String keyAttributeName() default "key";

  String valueAttributeName() default "value";
}
