package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlEnumType;
import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * The mapping form of depends_on: each service name maps to the condition it must reach first.
 */
class DependsOnWithCondition extends YamlMetaClass {
  DependsOnWithCondition() {
    super("depends_on:condition");
    YamlMetaClass condition = new YamlMetaClass("depends_on:service");
    condition.addScalarFeature(new YamlEnumType("condition").withLiterals("service_started", "service_healthy")).setRequired();
    addFeature(new Field("<any-key>", condition).withAnyNameAllowed());
  }
}
