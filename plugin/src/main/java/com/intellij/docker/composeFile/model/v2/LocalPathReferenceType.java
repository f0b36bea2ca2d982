package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A path on the local machine, relative to the compose file. The type name is also the key when the type is added by itself.
 */
class LocalPathReferenceType extends YamlScalarType {
  LocalPathReferenceType(@NotNull String typeName) {
    super(typeName);
  }
}
