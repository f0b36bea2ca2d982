// Stand-in for the YAML plug-in's YamlMetaTypeProvider: gives the schema type that a YAML file's
// top-level mapping must follow.
package org.jetbrains.yaml.meta.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.meta.model.YamlMetaClass;

public class YamlMetaTypeProvider {
  private final YamlMetaClass myRoot;

  public YamlMetaTypeProvider(@NotNull YamlMetaClass root) {
    myRoot = root;
  }

  public @NotNull YamlMetaClass getRoot() {
    return myRoot;
  }
}
