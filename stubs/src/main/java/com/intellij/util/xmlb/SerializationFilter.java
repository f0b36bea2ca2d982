// Stand-in for the IDE platform's SerializationFilter: decides which fields of a bean are written.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;

public interface SerializationFilter {
  boolean accepts(Field field, Object bean);
}
