/*
 * Scalar schema type "ip", used by dns and the service network ipv4/ipv6 addresses.
 */
package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * An IP address.
 */
class IPType extends YamlScalarType {
  IPType() {
    super("ip");
  }
}
