// Stand-in for the IDE platform's XmlSerializer: public fields of a bean to and from <option name=".." value=".."/> elements;
// properties whose getter is marked @Attribute("name") are also read from the element's attributes, those marked
// @Tag("name") from the text of that child element, and bean properties (a public getter and setter) from options too;
// collections of beans (@XCollection) and maps of beans by a key attribute (@Tag with @MapAnnotation) from child elements.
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
      com.intellij.util.xmlb.annotations.MapAnnotation map = getter.getAnnotation(com.intellij.util.xmlb.annotations.MapAnnotation.class);
      com.intellij.util.xmlb.annotations.XCollection collection = getter.getAnnotation(com.intellij.util.xmlb.annotations.XCollection.class);
      if (map != null && tag != null || collection != null) {
        Element container = element.getChild(collection != null ? collection.propertyElementName() : tag.value());
        if (container == null) continue;
        try {
          Object read = collection != null ? beans(container, collection.elementTypes()) : map(container, map, getter.getGenericReturnType());
          bean.getClass().getMethod("set" + property, getter.getReturnType()).invoke(bean, read);
        }
        catch (ReflectiveOperationException | IllegalArgumentException ignored) {
        }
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
        if (!isOption(field) || value == null) continue;
        Object converted = convert(value, field.getType());
        if (converted != null) field.set(bean, converted);
      }
      catch (ReflectiveOperationException | IllegalArgumentException ignored) {
      }
    }
  }

  /** The beans of a collection's element: each child whose tag (@Tag, else the simple name) is one of the element types'. */
  private static java.util.List<Object> beans(Element container, Class<?>[] types) {
    java.util.List<Object> beans = new java.util.ArrayList<>();
    for (Object child : container.getChildren()) {
      for (Class<?> type : types) {
        com.intellij.util.xmlb.annotations.Tag tag = type.getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
        if (((Element)child).getName().equals(tag != null ? tag.value() : type.getSimpleName())) beans.add(deserialize((Element)child, type));
      }
    }
    return beans;
  }

  /** The entries of a map of beans kept as &lt;entry key=".."&gt;&lt;bean .../&gt;&lt;/entry&gt; (entry and key as the annotation
   * names them), the bean's class the map's value type. */
  private static java.util.Map<String, Object> map(Element container, com.intellij.util.xmlb.annotations.MapAnnotation map, java.lang.reflect.Type type) {
    Class<?> valueType = (Class<?>)((java.lang.reflect.ParameterizedType)type).getActualTypeArguments()[1];
    java.util.Map<String, Object> entries = new java.util.HashMap<>();
    for (Object child : container.getChildren(map.entryTagName())) {
      java.util.List<?> value = ((Element)child).getChildren();
      if (!value.isEmpty()) entries.put(((Element)child).getAttributeValue(map.keyAttributeName()), deserialize((Element)value.get(0), valueType));
    }
    return entries;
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
