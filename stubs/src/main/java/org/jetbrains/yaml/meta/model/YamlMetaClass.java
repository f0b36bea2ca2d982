// Stand-in for the YAML plug-in's YamlMetaClass: a schema type for mappings, made of named fields.
package org.jetbrains.yaml.meta.model;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class YamlMetaClass extends YamlMetaType {
  private final List<Field> myFeatures = new ArrayList<>();

  public YamlMetaClass(@NotNull String typeName) {
    super(typeName);
  }

  public @NotNull Field addFeature(@NotNull Field field) {
    myFeatures.add(field);
    return field;
  }

  public @NotNull Field addObjectFeature(@NotNull YamlMetaClass type) {
    return addFeature(new Field(type.getTypeName(), type));
  }

  public @NotNull Field addScalarFeature(@NotNull YamlScalarType type) {
    return addScalarFeature(type.getTypeName(), type);
  }

  public @NotNull Field addScalarFeature(@NotNull String name, @NotNull YamlMetaType type) {
    return addFeature(new Field(name, type));
  }

  public @NotNull Field addStringFeature(@NotNull String name) {
    return addScalarFeature(name, YamlStringType.getInstance());
  }

  public @NotNull Field addBooleanFeature(@NotNull String name) {
    return addScalarFeature(name, YamlBooleanType.getSharedInstance());
  }

  public @NotNull List<Field> getFeatures() {
    return myFeatures;
  }

  /** The field for a key: the one of that name, else one that takes any name, else null. */
  public Field findFeatureByName(@NotNull String name) {
    Field anyName = null;
    for (Field field : myFeatures) {
      if (field.getName().equals(name)) return field;
      if (field.isAnyNameAllowed() && anyName == null) anyName = field;
    }
    return anyName;
  }
}
