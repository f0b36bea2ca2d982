// Stand-in for the IDE platform's XmlSerializerUtil: copies the bean properties of one settings object onto another.
package com.intellij.util.xmlb;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public final class XmlSerializerUtil {
  private XmlSerializerUtil() {
  }

  /** Sets every readable and writable bean property of {@code to} from {@code from}. */
  public static <T> void copyBean(T from, T to) {
    try {
      for (PropertyDescriptor property : Introspector.getBeanInfo(from.getClass()).getPropertyDescriptors()) {
        if (property.getReadMethod() != null && property.getWriteMethod() != null) {
          property.getWriteMethod().invoke(to, property.getReadMethod().invoke(from));
        }
      }
    }
    catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
      throw new IllegalStateException(e);
    }
  }
}
