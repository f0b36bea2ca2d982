package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A folder path. The type name is also the key when the type is added by itself.
 */
class LocalFolderReferenceType extends YamlScalarType {
  LocalFolderReferenceType(@NotNull String typeName) {
    super(typeName);
  }
}
