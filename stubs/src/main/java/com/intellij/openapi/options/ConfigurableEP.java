// Stand-in for the IDE platform's ConfigurableEP: a settings page registration that names the page class.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

public class ConfigurableEP<T extends UnnamedConfigurable> {
  public String id;
  public String displayName;
  public String parentId;
  public String instanceClass;

  /** A new page of the registered class (its no-argument constructor); null when it can't be made. */
  @SuppressWarnings("unchecked")
  public @Nullable T createConfigurable() {
    if (instanceClass == null) return null;
    try {
      return (T)Class.forName(instanceClass).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | LinkageError e) {
      return null;
    }
  }
}
