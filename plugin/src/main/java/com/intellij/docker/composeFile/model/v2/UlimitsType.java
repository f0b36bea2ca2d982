package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlIntegerType;
import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * ulimits: each limit is a single number, or a mapping of soft and hard numbers.
 */
class UlimitsType extends YamlMetaClass {
  UlimitsType() {
    super("ulimits");
    YamlMetaClass softHard = new YamlMetaClass("ulimits:soft-hard");
    softHard.addScalarFeature("soft", YamlIntegerType.getInstance(false)).setRequired();
    softHard.addScalarFeature("hard", YamlIntegerType.getInstance(false)).setRequired();
    addFeature(new Field("<any-key>", YamlIntegerType.getInstance(false)).withAnyNameAllowed()
                 .withRelationSpecificType(Field.Relation.OBJECT_CONTENTS, softHard));
  }
}
