package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A volume: "[source:]container path[:mode]", where source is a host path or a named volume.
 */
class VolumeReferenceType extends YamlScalarType {
  VolumeReferenceType() {
    super("volumes");
  }
}
