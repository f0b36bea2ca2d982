package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A Linux capability name for cap_add and cap_drop, such as NET_ADMIN.
 */
class LinuxCapabilityType extends YamlScalarType {
  LinuxCapabilityType() {
    super("linux_capability");
  }
}
