// Stand-in for the YAML plug-in's YamlScalarType: a schema type for plain values.
package org.jetbrains.yaml.meta.model;

import org.jetbrains.annotations.NotNull;

public class YamlScalarType extends YamlMetaType {
  public YamlScalarType(@NotNull String typeName) {
    super(typeName);
  }
}
