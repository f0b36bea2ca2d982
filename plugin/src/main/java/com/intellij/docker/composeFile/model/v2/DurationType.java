package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A duration such as "1m30s" or "10s".
 */
class DurationType extends YamlScalarType {
  DurationType() {
    super("duration");
  }
}
