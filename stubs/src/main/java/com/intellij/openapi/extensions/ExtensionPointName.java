// Stand-in for the IDE platform's ExtensionPointName: the extensions that the plug-ins' META-INF/plugin.xml files register
// for a point (a child tag T of <extensions defaultExtensionNs="NS"> registers for NS.T), created once, in their order.
// create() takes no arguments at its call sites; the array the compiler passes gives the element type.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.util.xmlb.annotations.Attribute;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExtensionPointName<T> {
  private static final Map<String, List<?>> ourExtensions = new HashMap<>();
  private final String myName;
  private final T[] myNone;

  private ExtensionPointName(String name, T[] none) {
    myName = name;
    myNone = none;
  }

  /** Points made with this constructor know no element type: use getExtensionList() on them. */
  @SuppressWarnings("unchecked")
  public ExtensionPointName(String name) {
    this(name, (T[])new Object[0]);
  }

  @SafeVarargs
  public static <T> ExtensionPointName<T> create(String name, T... none) {
    return new ExtensionPointName<>(name, Arrays.copyOf(none, 0));
  }

  public String getName() {
    return myName;
  }

  public T[] getExtensions() {
    return getExtensionList().toArray(myNone);
  }

  // The registered extension of that class, or null.
  public <V extends T> V findExtension(Class<V> extensionClass) {
    for (T extension : getExtensionList()) {
      if (extensionClass.isInstance(extension)) return extensionClass.cast(extension);
    }
    return null;
  }

  // As findExtension, failing when the extension is not registered.
  public <V extends T> V findExtensionOrFail(Class<V> extensionClass) {
    V extension = findExtension(extensionClass);
    if (extension == null) throw new IllegalStateException("Extension " + extensionClass.getName() + " is not registered at " + myName);
    return extension;
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    synchronized (ourExtensions) {
      List<?> extensions = ourExtensions.get(myName);
      if (extensions == null) ourExtensions.put(myName, extensions = List.copyOf(load()));
      return (List<T>)extensions;
    }
  }

  /** Creates what the descriptors register for the point: the named class as the host creates classes, or for a point
   * declared with a beanClass (or whose element type is a plain class that the named class is not), that bean with the
   * element's attributes in its fields. */
  private List<Object> load() {
    ClassLoader loader = ExtensionPointName.class.getClassLoader();
    String beanClass = "";
    for (Element point : ExampleHost.descriptorEntries(loader, "extensionPoint")) {
      if (myName.equals(point.getAttribute("qualifiedName"))) beanClass = point.getAttribute("beanClass");
    }
    Class<?> type = myNone.getClass().getComponentType();
    List<Element> entries = new ArrayList<>();
    for (Element extensions : ExampleHost.descriptorEntries(loader, "extensions")) {
      String ns = extensions.getAttribute("defaultExtensionNs");
      for (Node child = extensions.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof Element entry && myName.equals(ns.isEmpty() ? entry.getTagName() : ns + "." + entry.getTagName())) entries.add(entry);
      }
    }
    List<Object> result = new ArrayList<>();
    for (Element entry : LoadingOrder.sort(entries)) {
      try {
        String className = entry.hasAttribute("implementation") ? entry.getAttribute("implementation")
                           : entry.hasAttribute("implementationClass") ? entry.getAttribute("implementationClass") : entry.getAttribute("instance");
        Class<?> bean = !beanClass.isEmpty() ? Class.forName(beanClass, true, loader)
                        : type != Object.class && !type.isInterface() && !Modifier.isAbstract(type.getModifiers()) &&
                          (className.isEmpty() || !type.isAssignableFrom(Class.forName(className, false, loader))) ? type : null;
        if (bean == null) {
          ExampleHost.Loaded loaded = ExampleHost.create(entry.getTagName(), className, entry.getAttribute("fieldName"), loader);
          if (!loaded.ok()) throw loaded.error();
          result.add(loaded.instance());
        }
        else {
          result.add(bean(bean, entry));
        }
      }
      catch (Throwable e) {
        throw new IllegalStateException("Cannot create an extension of " + myName, e);
      }
    }
    return result;
  }

  /** The bean with each attribute of the entry in the field that bears its name (or names it in @Attribute). */
  private static Object bean(Class<?> beanClass, Element entry) throws ReflectiveOperationException {
    var constructor = beanClass.getDeclaredConstructor();
    constructor.setAccessible(true);
    Object bean = constructor.newInstance();
    for (Class<?> c = beanClass; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        Attribute attribute = field.getAnnotation(Attribute.class);
        String name = attribute != null && !attribute.value().isEmpty() ? attribute.value() : field.getName();
        if (!entry.hasAttribute(name) || Modifier.isStatic(field.getModifiers())) continue;
        String value = entry.getAttribute(name);
        field.setAccessible(true);
        if (field.getType() == String.class) field.set(bean, value);
        else if (field.getType() == boolean.class) field.setBoolean(bean, Boolean.parseBoolean(value));
        else if (field.getType() == int.class) field.setInt(bean, Integer.parseInt(value));
      }
    }
    return bean;
  }

  /** Listens while the disposable lives; the host loads plugins once, so no extension is added or removed later. */
  public void addExtensionPointListener(ExtensionPointListener<T> listener, com.intellij.openapi.Disposable parentDisposable) {
  }

  /** The extensions registered for an area (a project); areas are not told apart here. */
  public T[] getExtensions(Object areaInstance) {
    return getExtensions();
  }
}
