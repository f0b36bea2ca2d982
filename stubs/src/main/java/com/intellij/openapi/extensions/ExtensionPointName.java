// Stand-in for the IDE platform's ExtensionPointName: the extensions that the plug-ins' plugin.xml registers for a point.
// create() takes no arguments at its call sites; the array the compiler passes gives the element type.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.ExampleHost;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionPointName<T> {
  // Each point's extensions, made once as the IDE makes them.
  private static final Map<String, List<Object>> ourExtensions = new ConcurrentHashMap<>();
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

  /** The entries under <extensions defaultExtensionNs="ns"> whose tag completes the point's name to ns.tag, each class made once. */
  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return (List<T>)ourExtensions.computeIfAbsent(myName, name -> {
      ClassLoader loader = ExtensionPointName.class.getClassLoader();
      List<Object> result = new ArrayList<>();
      for (Element extensions : ExampleHost.descriptorEntries(loader, "extensions")) {
        String prefix = extensions.getAttribute("defaultExtensionNs") + ".";
        if (!name.startsWith(prefix)) continue;
        for (Node child = extensions.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (!(child instanceof Element entry) || !name.equals(prefix + entry.getTagName())) continue;
          String className = entry.hasAttribute("implementation") ? entry.getAttribute("implementation") : entry.getAttribute("implementationClass");
          try {
            result.add(Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
          }
          catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
          }
        }
      }
      return List.copyOf(result);
    });
  }

  /** Listens while the disposable lives; the host loads plugins once, so no extension is added or removed later. */
  public void addExtensionPointListener(ExtensionPointListener<T> listener, com.intellij.openapi.Disposable parentDisposable) {
  }

  /** The extensions registered for an area (a project); areas are not told apart here. */
  public T[] getExtensions(Object areaInstance) {
    return getExtensions();
  }
}
