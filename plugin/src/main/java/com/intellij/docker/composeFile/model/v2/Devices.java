package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A device mapping, "host path:container path[:permissions]".
 */
class Devices extends YamlScalarType {
  Devices() {
    super("devices");
  }
}
