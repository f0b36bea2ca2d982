package com.intellij.docker.composeFile;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.docker.composeFile.model.v2.ComposeFileV2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider;

/**
 * Shared by the compose file inspections: only docker-compose*.yml and docker-compose*.yaml files
 * are checked, against the version 2 model.
 */
class ComposeInspectionHelper {
  private final YamlMetaTypeProvider myProvider = new YamlMetaTypeProvider(new ComposeFileV2());

  @Nullable
  YamlMetaTypeProvider getMetaTypeProvider(@NotNull ProblemsHolder holder) {
    String name = holder.getFile().getName();
    boolean composeFile = name.startsWith("docker-compose") && (name.endsWith(".yml") || name.endsWith(".yaml"));
    return composeFile ? myProvider : null;
  }
}
