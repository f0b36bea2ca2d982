// Stand-in for the IDE platform's ConfigurableEP: a settings page registration that names the page class.
package com.intellij.openapi.options;

import com.intellij.util.xmlb.annotations.Attribute;
import org.jetbrains.annotations.Nullable;

public class ConfigurableEP<T extends UnnamedConfigurable> {
  public String id;
  public String displayName;
  public String parentId;
  @Attribute("instance")
  public String instanceClass;

  /** A new page of the registered class, made as the host makes a registered page (with the project where its constructor
   * takes one); null when it can't be made. */
  @SuppressWarnings("unchecked")
  public @Nullable T createConfigurable() {
    if (instanceClass == null) return null;
    com.intellij.ide.plugins.ExampleHost.Loaded loaded =
      com.intellij.ide.plugins.ExampleHost.create("configurable", instanceClass, "", ConfigurableEP.class.getClassLoader());
    return loaded.ok() ? (T)loaded.instance() : null;
  }
}
