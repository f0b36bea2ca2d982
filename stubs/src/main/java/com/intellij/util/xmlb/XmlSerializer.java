// Stand-in for the IDE platform's XmlSerializer: public fields of a bean to and from <option name=".." value=".."/> elements;
// properties whose getter is marked @Attribute("name") are also read from the element's attributes, those marked
// @Tag("name") from the text of that child element, and bean properties (a public getter and setter) from options too.
// An option without a value attribute holds its value as a child, in the serializer's layout: <list>/<set> of <option
// value=".."/> or bean elements, <map> of <entry key=".." value=".."/> (or a <value> child holding the bean), or a bean
// element; a collection or map property with a getter only is filled in place.
// A property whose class is marked @Tag("name") is read from that child element into the bean the getter gives; one marked
// @Property(surroundWithTag = false) whose class is not, from the same element.
// Collections of beans or strings (@XCollection; a string as <elementName valueAttributeName=".."/>, inside the
// propertyElementName child, or an <option name="property"> where it has none) and maps of beans by a
// key attribute (@Tag with @MapAnnotation) from child elements.
// Serializing writes the same layout.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jdom.Element;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  /** Writes the bean in the layout that deserializeInto reads: its properties, then its public fields; with a filter, values
   * that a freshly made bean holds too are left out. */
  public static void serializeInto(Object bean, Element element, SerializationFilter filter) {
    Object fresh = filter == null ? null : fresh(bean.getClass());
    for (java.lang.reflect.Method getter : bean.getClass().getMethods()) {
      if (getter.getParameterCount() != 0 || !getter.getName().matches("(get|is).+") || getter.getDeclaringClass() == Object.class ||
          getter.isAnnotationPresent(com.intellij.util.xmlb.annotations.Transient.class)) continue;
      String property = getter.getName().replaceFirst("^(get|is)", "");
      Class<?> type = getter.getReturnType();
      boolean container = java.util.Collection.class.isAssignableFrom(type) || java.util.Map.class.isAssignableFrom(type);
      if (setter(bean.getClass(), "set" + property, type) == null && !container) continue;
      Object value = invoke(getter, bean);
      if (value == null || fresh != null && java.util.Objects.equals(value, invoke(getter, fresh))) continue;
      com.intellij.util.xmlb.annotations.Attribute attribute = getter.getAnnotation(com.intellij.util.xmlb.annotations.Attribute.class);
      com.intellij.util.xmlb.annotations.Tag tag = getter.getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
      com.intellij.util.xmlb.annotations.MapAnnotation map = getter.getAnnotation(com.intellij.util.xmlb.annotations.MapAnnotation.class);
      com.intellij.util.xmlb.annotations.XCollection collection = getter.getAnnotation(com.intellij.util.xmlb.annotations.XCollection.class);
      com.intellij.util.xmlb.annotations.Tag beanTag = type.getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
      if (collection != null) {
        Element holder = collection.propertyElementName().isEmpty() ? new Element("option").setAttribute("name", decapitalize(property))
                                                                    : new Element(collection.propertyElementName());
        for (Object item : (java.util.Collection<?>)value) {
          holder.addContent(item instanceof String text ? new Element(collection.elementName()).setAttribute(collection.valueAttributeName(), text)
                                                        : serialize(item, filter));
        }
        element.addContent(holder);
      }
      else if (map != null && tag != null) {
        Element holder = new Element(tag.value());
        for (java.util.Map.Entry<?, ?> entry : ((java.util.Map<?, ?>)value).entrySet()) {
          holder.addContent(new Element(map.entryTagName()).setAttribute(map.keyAttributeName(), String.valueOf(entry.getKey()))
                              .addContent(serialize(entry.getValue(), filter)));
        }
        element.addContent(holder);
      }
      else if (attribute != null) element.setAttribute(attribute.value(), text(value));
      else if (tag != null) {
        Element child = new Element(tag.value().isEmpty() ? decapitalize(property) : tag.value());
        element.addContent(value instanceof java.util.Collection<?> || value instanceof java.util.Map<?, ?> ? valued(child, value, filter)
                                                                                                       : child.setText(text(value)));
      }
      else if (beanTag != null) {
        Element child = new Element(beanTag.value());
        serializeInto(value, child, filter);
        element.addContent(child);
      }
      else element.addContent(valued(new Element("option").setAttribute("name", decapitalize(property)), value, filter));
    }
    for (Field field : bean.getClass().getFields()) {
      if (!isOption(field)) continue;
      try {
        if (filter != null && !filter.accepts(field, bean)) continue;
        Object value = field.get(bean);
        element.addContent(valued(new Element("option").setAttribute("name", field.getName()), value, filter));
      }
      catch (IllegalAccessException ignored) {
      }
    }
  }

  /** The holder with the value: as its value attribute where it is text, else as a child (a list, set, map or bean). */
  private static Element valued(Element holder, Object value, SerializationFilter filter) {
    if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Enum<?>) {
      return holder.setAttribute("value", text(value));
    }
    if (value instanceof java.util.Map<?, ?> map) {
      Element child = new Element("map");
      for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
        Element each = new Element("entry");
        Element key = valued(new Element("key"), entry.getKey(), filter);
        if (key.getAttributeValue("value") != null) each.setAttribute("key", key.getAttributeValue("value"));
        else each.addContent(key);
        Element item = valued(new Element("value"), entry.getValue(), filter);
        if (item.getAttributeValue("value") != null) each.setAttribute("value", item.getAttributeValue("value"));
        else each.addContent(item);
        child.addContent(each);
      }
      return holder.addContent(child);
    }
    if (value instanceof java.util.Collection<?> collection) {
      Element child = new Element(value instanceof java.util.Set<?> ? "set" : "list");
      for (Object item : collection) {
        Element option = valued(new Element("option"), item, filter);
        child.addContent(option.getAttributeValue("value") != null ? option : serialize(item, filter));
      }
      return holder.addContent(child);
    }
    return holder.addContent(serialize(value, filter));
  }

  private static String text(Object value) {
    return value instanceof Enum<?> constant ? constant.name() : String.valueOf(value);
  }

  private static Object fresh(Class<?> aClass) {
    try {
      java.lang.reflect.Constructor<?> constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      return null;
    }
  }

  /** The bean as an element named by its class's @Tag, else after its class. */
  public static Element serialize(Object bean, SerializationFilter filter) {
    com.intellij.util.xmlb.annotations.Tag tag = bean.getClass().getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
    Element element = new Element(tag != null && !tag.value().isEmpty() ? tag.value() : bean.getClass().getSimpleName());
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
        Element container = collection != null && collection.propertyElementName().isEmpty() ? option(element, decapitalize(property))
                            : element.getChild(collection != null ? collection.propertyElementName() : tag.value());
        if (container == null) continue;
        try {
          Object read = collection != null ? items(container, collection, getter.getGenericReturnType()) : map(container, map, getter.getGenericReturnType());
          bean.getClass().getMethod("set" + property, getter.getReturnType()).invoke(bean, read);
        }
        catch (ReflectiveOperationException | IllegalArgumentException ignored) {
        }
        continue;
      }
      com.intellij.util.xmlb.annotations.Tag beanTag = getter.getReturnType().getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
      com.intellij.util.xmlb.annotations.Property inline = getter.getAnnotation(com.intellij.util.xmlb.annotations.Property.class);
      boolean sameElement = beanTag == null && inline != null && !inline.surroundWithTag();
      if (attribute == null && tag == null && (beanTag != null || sameElement)) {
        Element child = sameElement ? element : element.getChild(beanTag.value());
        Object nested = child == null ? null : invoke(getter, bean);
        if (nested != null) deserializeInto(nested, child);
        continue;
      }
      // The option (or the @Tag element) that holds the value as text or as a child element.
      Element option = attribute == null && tag == null ? option(element, decapitalize(property))
                       : tag != null ? element.getChild(tag.value().isEmpty() ? decapitalize(property) : tag.value()) : null;
      String value = attribute != null ? element.getAttributeValue(attribute.value())
                     : tag != null ? (option == null || !option.getChildren().isEmpty() ? null : option.getText())
                     : option != null ? option.getAttributeValue("value") : null;
      if (value == null && option == null) continue;
      try {
        Object converted = value(value, firstChild(option), getter.getGenericReturnType());
        java.lang.reflect.Method setter = setter(bean.getClass(), "set" + property, getter.getReturnType());
        if (converted == null) continue;
        if (setter != null) setter.invoke(bean, converted);
        else fillInPlace(getter.invoke(bean), converted);
      }
      catch (ReflectiveOperationException | IllegalArgumentException ignored) {
      }
    }
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      try {
        Field field = bean.getClass().getField(option.getAttributeValue("name"));
        if (!isOption(field)) continue;
        Object converted = value(option.getAttributeValue("value"), firstChild(option), field.getGenericType());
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

  /** The items of a collection's element, in a set where the property is one: for strings, the value attribute of each child
   * named as the annotation's elementName; else the beans of each child whose tag (@Tag, else the simple name) is one of its
   * element types'. */
  private static java.util.Collection<Object> items(Element container, com.intellij.util.xmlb.annotations.XCollection collection,
                                                    java.lang.reflect.Type property) {
    java.util.Collection<Object> items = java.util.Set.class.isAssignableFrom(raw(property)) ? new java.util.LinkedHashSet<>() : new java.util.ArrayList<>();
    if (argument(property, 0) == String.class) {
      for (Object child : container.getChildren(collection.elementName())) {
        String text = ((Element)child).getAttributeValue(collection.valueAttributeName());
        if (text != null) items.add(text);
      }
      return items;
    }
    for (Object child : container.getChildren()) {
      for (Class<?> type : collection.elementTypes()) {
        com.intellij.util.xmlb.annotations.Tag tag = type.getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
        if (((Element)child).getName().equals(tag != null ? tag.value() : type.getSimpleName())) items.add(deserialize((Element)child, type));
      }
    }
    return items;
  }

  /** The entries of a map kept as &lt;entry key=".." value=".."/&gt; or &lt;entry key=".."&gt;&lt;bean .../&gt;&lt;/entry&gt; (entry, key
   * and value as the annotation names them), of the map's value type. */
  private static java.util.Map<String, Object> map(Element container, com.intellij.util.xmlb.annotations.MapAnnotation map, java.lang.reflect.Type type)
    throws ReflectiveOperationException {
    java.util.Map<String, Object> entries = new java.util.HashMap<>();
    for (Object child : container.getChildren(map.entryTagName())) {
      Element entry = (Element)child;
      Object value = value(entry.getAttributeValue(map.valueAttributeName()), firstChild(entry), argument(type, 1));
      if (value != null) entries.put(entry.getAttributeValue(map.keyAttributeName()), value);
    }
    return entries;
  }

  /** The element's &lt;option name=".."&gt; of that name, or null. */
  private static Element option(Element element, String name) {
    for (Object child : element.getChildren("option")) {
      if (name.equals(((Element)child).getAttributeValue("name"))) return (Element)child;
    }
    return null;
  }

  private static java.lang.reflect.Method setter(Class<?> aClass, String name, Class<?> type) {
    try {
      return aClass.getMethod(name, type);
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }

  /** A stored value of the type: from its text where it has one, else from its element (a list, set, map or bean); null
   * where there is neither. */
  private static Object value(String text, Element child, java.lang.reflect.Type type) throws ReflectiveOperationException {
    Class<?> raw = raw(type);
    if (text != null) return convert(text, raw);
    if (child == null || raw.isPrimitive() || raw.isEnum() || raw.getName().startsWith("java.lang.")) return null;
    if (java.util.Map.class.isAssignableFrom(raw)) {
      java.util.Map<Object, Object> map = raw.isInterface() ? new java.util.LinkedHashMap<>() : newInstance(raw);
      for (Object entry : child.getChildren("entry")) {
        Element e = (Element)entry;
        map.put(value(e.getAttributeValue("key"), firstChild(e.getChild("key")), argument(type, 0)),
                value(e.getAttributeValue("value"), firstChild(e.getChild("value")), argument(type, 1)));
      }
      return map;
    }
    if (java.util.Collection.class.isAssignableFrom(raw)) {
      java.util.Collection<Object> collection = !raw.isInterface() ? newInstance(raw)
                                                : java.util.Set.class.isAssignableFrom(raw) ? new java.util.LinkedHashSet<>() : new java.util.ArrayList<>();
      for (Object item : child.getChildren()) {
        Element e = (Element)item;
        boolean option = e.getName().equals("option");
        collection.add(value(option ? e.getAttributeValue("value") : null, option ? null : e, argument(type, 0)));
      }
      return collection;
    }
    return deserialize(child, raw);
  }

  private static Element firstChild(Element holder) {
    return holder == null || holder.getChildren().isEmpty() ? null : (Element)holder.getChildren().get(0);
  }

  @SuppressWarnings("unchecked")
  private static void fillInPlace(Object current, Object loaded) {
    if (current instanceof java.util.Collection<?> collection) {
      collection.clear();
      ((java.util.Collection<Object>)collection).addAll((java.util.Collection<?>)loaded);
    }
    else if (current instanceof java.util.Map<?, ?> map) {
      map.clear();
      ((java.util.Map<Object, Object>)map).putAll((java.util.Map<?, ?>)loaded);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T newInstance(Class<?> aClass) throws ReflectiveOperationException {
    return (T)aClass.getDeclaredConstructor().newInstance();
  }

  private static Class<?> raw(java.lang.reflect.Type type) {
    return type instanceof java.lang.reflect.ParameterizedType p ? (Class<?>)p.getRawType() : type instanceof Class<?> c ? c : Object.class;
  }

  /** The type's type argument at that index (String where it names none). */
  private static java.lang.reflect.Type argument(java.lang.reflect.Type type, int index) {
    return type instanceof java.lang.reflect.ParameterizedType p ? p.getActualTypeArguments()[index] : String.class;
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
