// Stand-in for the IDE platform's SkipDefaultValuesSerializationFilters: leaves out fields that still hold their default value.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.util.Objects;

public class SkipDefaultValuesSerializationFilters implements SerializationFilter {
  /** True when the field of the bean differs from the same field of a freshly made instance. */
  @Override
  public boolean accepts(Field field, Object bean) {
    try {
      Object fresh = bean.getClass().getDeclaredConstructor().newInstance();
      return !Objects.equals(field.get(bean), field.get(fresh));
    }
    catch (ReflectiveOperationException e) {
      return true;
    }
  }
}
