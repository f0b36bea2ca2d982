package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A service name in the list form of depends_on.
 */
class DependsOnScalarReferenceType extends YamlScalarType {
  DependsOnScalarReferenceType() {
    super("depends_on:service");
  }
}
