// Stand-in for the IDE platform's XmlSerializer: public fields of a bean to and from <option name=".." value=".."/> elements;
// properties whose getter is marked @Attribute("name") are also read from the element's attributes, those marked
// @Tag("name") from the text of that child element, and bean properties (a public getter and setter) from options too; a
// property whose class is marked @Tag("name") is read from that child element into the bean the getter gives; a public
// List field from <option name=".."><list><option value=".."/>...</list></option>.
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
      if (getter.getParameterCount() != 0 || !getter.getName().matches("(get|is).+")) continue;
      com.intellij.util.xmlb.annotations.Attribute attribute = getter.getAnnotation(com.intellij.util.xmlb.annotations.Attribute.class);
      com.intellij.util.xmlb.annotations.Tag tag = getter.getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
      String property = getter.getName().replaceFirst("^(get|is)", "");
      // A bean property of a class marked @Tag("name") is read from that child element into the bean the getter gives.
      com.intellij.util.xmlb.annotations.Tag beanTag = getter.getReturnType().getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
      if (attribute == null && tag == null && beanTag != null) {
        Element child = element.getChild(beanTag.value());
        Object nested = child == null ? null : invoke(getter, bean);
        if (nested != null) deserializeInto(nested, child);
        continue;
      }
      String value = attribute != null ? element.getAttributeValue(attribute.value())
                     : tag != null ? element.getChildText(tag.value().isEmpty() ? decapitalize(property) : tag.value())
                     : option(element, decapitalize(property));
      if (value == null) continue;
      try {
        java.lang.reflect.Method setter = bean.getClass().getMethod("set" + property, getter.getReturnType());
        Object converted = convert(value, getter.getReturnType());
        if (converted != null) setter.invoke(bean, converted);
      }
      catch (ReflectiveOperationException | IllegalArgumentException ignored) {
      }
    }
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      String value = option.getAttributeValue("value");
      try {
        Field field = bean.getClass().getField(option.getAttributeValue("name"));
        Element list = option.getChild("list");
        if (isOption(field) && list != null && java.util.List.class.isAssignableFrom(field.getType())) {
          // <option name=".."><list><option value=".."/>...</list></option>: a list of strings.
          java.util.List<String> values = new java.util.ArrayList<>();
          for (Object item : list.getChildren("option")) values.add(((Element)item).getAttributeValue("value"));
          field.set(bean, values);
          continue;
        }
        if (!isOption(field) || value == null) continue;
        Object converted = convert(value, field.getType());
        if (converted != null) field.set(bean, converted);
      }
      catch (ReflectiveOperationException | IllegalArgumentException ignored) {
      }
    }
  }

  private static Object invoke(java.lang.reflect.Method getter, Object bean) {
    try {
      return getter.invoke(bean);
    }
    catch (ReflectiveOperationException e) {
      return null;
    }
  }

  /** The value of the element's &lt;option name=".." value=".."/&gt; of that name, or null. */
  private static String option(Element element, String name) {
    for (Object child : element.getChildren("option")) {
      if (name.equals(((Element)child).getAttributeValue("name"))) return ((Element)child).getAttributeValue("value");
    }
    return null;
  }

  private static String decapitalize(String name) {
    return java.beans.Introspector.decapitalize(name);
  }

  /** The stored text as a value of the type: a boolean, a number, an enum constant or a string; null for other types. */
  private static Object convert(String value, Class<?> type) {
    if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
    if (type == int.class || type == Integer.class) return Integer.parseInt(value.trim());
    if (type == long.class || type == Long.class) return Long.parseLong(value.trim());
    if (type.isEnum()) return Enum.valueOf(type.asSubclass(Enum.class), value);
    return type == String.class ? value : null;
  }

  private static boolean isOption(Field field) {
    int modifiers = field.getModifiers();
    return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers);
  }
}
