package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A container port or port range opened to linked services, without publishing it.
 */
class ExposeType extends YamlScalarType {
  ExposeType() {
    super("expose");
  }
}
