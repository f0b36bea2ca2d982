// Stand-in for the IDE platform's ExtensionPointName: the extensions registered for a point (none here).
// create() takes no arguments at its call sites; the array the compiler passes gives the element type.
package com.intellij.openapi.extensions;

import java.util.Arrays;
import java.util.List;

public final class ExtensionPointName<T> {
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
    return myNone.clone();
  }

  // The registered extension of that class; none are registered here.
  public <V extends T> V findExtension(Class<V> extensionClass) {
    return null;
  }

  // As findExtension, failing when the extension is not registered.
  public <V extends T> V findExtensionOrFail(Class<V> extensionClass) {
    V extension = findExtension(extensionClass);
    if (extension == null) throw new IllegalStateException("Extension " + extensionClass.getName() + " is not registered at " + myName);
    return extension;
  }

  public List<T> getExtensionList() {
    return List.of();
  }

  /** Listens while the disposable lives; the host loads plugins once, so no extension is added or removed later. */
  public void addExtensionPointListener(ExtensionPointListener<T> listener, com.intellij.openapi.Disposable parentDisposable) {
  }

  /** The extensions registered for an area (a project); areas are not told apart here. */
  public T[] getExtensions(Object areaInstance) {
    return getExtensions();
  }
}
