package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A published port: "[ip:][host port:]container port[/protocol]".
 */
class PortType extends YamlScalarType {
  PortType() {
    super("ports");
  }
}
