// Stand-in for the IDE platform's XmlSerializer: public fields of a bean to and from <option name=".." value=".."/> elements;
// properties whose getter is marked @Attribute("name") are also read from the element's attributes.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jdom.Element;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  public static void serializeInto(Object bean, Element element, SerializationFilter filter) {
    for (Field field : bean.getClass().getFields()) {
      if (!isOption(field)) continue;
      try {
        if (filter != null && !filter.accepts(field, bean)) continue;
        Object value = field.get(bean);
        element.addContent(new Element("option").setAttribute("name", field.getName())
                             .setAttribute("value", String.valueOf(value)));
      }
      catch (IllegalAccessException ignored) {
      }
    }
  }

  /** The bean as an element named after its class. */
  public static Element serialize(Object bean, SerializationFilter filter) {
    Element element = new Element(bean.getClass().getSimpleName());
    serializeInto(bean, element, filter);
    return element;
  }

  public static Element serialize(Object bean) {
    return serialize(bean, null);
  }

  /** A new bean of the class (made by its no-argument constructor) filled from the element. */
  public static <T> T deserialize(Element element, Class<T> aClass) {
    try {
      java.lang.reflect.Constructor<T> constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      T bean = constructor.newInstance();
      deserializeInto(bean, element);
      return bean;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create " + aClass.getName(), e);
    }
  }

  public static void deserializeInto(Object bean, Element element) {
    for (java.lang.reflect.Method getter : bean.getClass().getMethods()) {
      com.intellij.util.xmlb.annotations.Attribute attribute = getter.getAnnotation(com.intellij.util.xmlb.annotations.Attribute.class);
      String value = attribute == null ? null : element.getAttributeValue(attribute.value());
      if (value == null || getter.getParameterCount() != 0) continue;
      String property = getter.getName().replaceFirst("^(get|is)", "");
      try {
        java.lang.reflect.Method setter = bean.getClass().getMethod("set" + property, getter.getReturnType());
        Class<?> type = getter.getReturnType();
        if (type == boolean.class || type == Boolean.class) setter.invoke(bean, Boolean.parseBoolean(value));
        else if (type == int.class || type == Integer.class) setter.invoke(bean, Integer.parseInt(value));
        else if (type.isEnum()) setter.invoke(bean, Enum.valueOf(type.asSubclass(Enum.class), value));
        else if (type == String.class) setter.invoke(bean, value);
      }
      catch (ReflectiveOperationException | IllegalArgumentException ignored) {
      }
    }
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      String value = option.getAttributeValue("value");
      try {
        Field field = bean.getClass().getField(option.getAttributeValue("name"));
        if (!isOption(field) || value == null) continue;
        Class<?> type = field.getType();
        if (type == boolean.class || type == Boolean.class) field.set(bean, Boolean.parseBoolean(value));
        else if (type == int.class || type == Integer.class) field.set(bean, Integer.parseInt(value));
        else if (type == String.class) field.set(bean, value);
      }
      catch (ReflectiveOperationException | NumberFormatException ignored) {
      }
    }
  }

  private static boolean isOption(Field field) {
    int modifiers = field.getModifiers();
    return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers);
  }
}
