/*
 * Describes the healthcheck mapping: test is a required string, interval and timeout take
 * durations, retries takes an integer and disable takes a boolean.
 */
package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlIntegerType;
import org.jetbrains.yaml.meta.model.YamlMetaClass;

class HealthCheck extends YamlMetaClass {
  public HealthCheck() {
    super("healthcheck");

    addStringFeature("test").setRequired();
    addScalarFeature("interval", new DurationType());
    addScalarFeature("timeout", new DurationType());

    addScalarFeature("retries", YamlIntegerType.getInstance(false));
    addBooleanFeature("disable");
  }
}
