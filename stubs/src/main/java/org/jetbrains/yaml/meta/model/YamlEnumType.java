// Stand-in for the YAML plug-in's YamlEnumType: a value from a fixed list of literals.
package org.jetbrains.yaml.meta.model;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class YamlEnumType extends YamlScalarType {
  private List<String> myLiterals = List.of();

  public YamlEnumType(@NotNull String typeName) {
    super(typeName);
  }

  public @NotNull YamlEnumType withLiterals(String... literals) {
    myLiterals = List.of(literals);
    return this;
  }

  public @NotNull List<String> getLiterals() {
    return myLiterals;
  }
}
