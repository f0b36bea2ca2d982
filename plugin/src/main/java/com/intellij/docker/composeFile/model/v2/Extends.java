package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * extends: the service to take settings from, and the file it is in when not this one.
 */
class Extends extends YamlMetaClass {
  Extends() {
    super("extends");
    addStringFeature("service").setRequired();
    addScalarFeature("file", new LocalPathReferenceType("file"));
  }
}
