package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlMetaClass;
import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * The networks of a service: each network name maps to the service's aliases and fixed addresses
 * there.
 */
class ServiceNetworks extends YamlMetaClass {
  ServiceNetworks() {
    super("networks");
    YamlMetaClass network = new YamlMetaClass("networks:service-network");
    network.addStringFeature("aliases").withMultiplicityMany();
    network.addScalarFeature("ipv4_address", new IPType());
    network.addScalarFeature("ipv6_address", new IPType());
    addFeature(new Field("<any-key>", network).withAnyNameAllowed());
  }

  /**
   * A network name in the list form of networks.
   */
  static class NetworkReferenceScalar extends YamlScalarType {
    NetworkReferenceScalar() {
      super("networks:ref");
    }
  }
}
