package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * logging: the log driver and its options.
 */
class Logging extends YamlMetaClass {
  Logging() {
    super("logging");
    addStringFeature("driver");
    addFeature(ArrayOrDictionaryHelper.arrayOrDictionaryFeature("options", false));
  }
}
