package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A service or container whose volumes are mounted: "name[:ro|rw]".
 */
class VolumesFromType extends YamlScalarType {
  VolumesFromType() {
    super("volumes_from");
  }
}
