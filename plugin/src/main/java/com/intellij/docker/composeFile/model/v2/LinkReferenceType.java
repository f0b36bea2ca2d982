package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.meta.model.YamlScalarType;

/**
 * A link to another service or container: "name[:alias]". The type name is also the key when the type is added by itself.
 */
class LinkReferenceType extends YamlScalarType {
  LinkReferenceType(@NotNull String typeName) {
    super(typeName);
  }
}
