package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlMetaClass;
import org.jetbrains.yaml.meta.model.YamlScalarType;
import org.jetbrains.yaml.meta.model.YamlStringType;

/**
 * Keys such as environment and labels take either a list of "NAME=value" items or a mapping of
 * names to values.
 */
final class ArrayOrDictionaryHelper {
  private ArrayOrDictionaryHelper() {
  }

  /**
   * @param allowEmptyValues whether an item may give a name without a value ("NAME" in the list,
   *                         "NAME:" in the mapping)
   */
  static @NotNull Field arrayOrDictionaryFeature(@NotNull String name, boolean allowEmptyValues) {
    YamlMetaClass dictionary = new YamlMetaClass(name + ":dictionary");
    dictionary.addFeature(new Field("<any-key>", YamlStringType.getInstance()).withAnyNameAllowed());
    // A list item is "NAME=value"; where values may be left out, a bare "NAME" is also an item.
    YamlScalarType item = allowEmptyValues ? YamlStringType.getInstance() : new YamlScalarType(name + ":assignment");
    return new Field(name, dictionary)
      .withDefaultRelation(Field.Relation.OBJECT_CONTENTS)
      .withRelationSpecificType(Field.Relation.SEQUENCE_ITEM, item);
  }
}
