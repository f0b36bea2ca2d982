// Stand-in for the YAML plug-in's YamlMetaType: a named type in a YAML file's schema.
package org.jetbrains.yaml.meta.model;

import org.jetbrains.annotations.NotNull;

public abstract class YamlMetaType {
  private final String myTypeName;

  protected YamlMetaType(@NotNull String typeName) {
    myTypeName = typeName;
  }

  public @NotNull String getTypeName() {
    return myTypeName;
  }
}
