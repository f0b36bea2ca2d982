/*
 * Reports unknown values in Compose YAML by giving the base inspection a meta type provider, which
 * is looked up for each problems holder through one ComposeInspectionHelper that the inspection
 * keeps as a field.
 */
package com.intellij.docker.composeFile;

import com.intellij.codeInspection.ProblemsHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider;
import org.jetbrains.yaml.meta.impl.YamlUnknownValuesInspectionBase;

public class ComposeUnknownValuesInspection extends YamlUnknownValuesInspectionBase {

  private final ComposeInspectionHelper myHelper = new ComposeInspectionHelper();

  @Nullable
  @Override
  protected YamlMetaTypeProvider getMetaTypeProvider(@NotNull ProblemsHolder holder) {
    return myHelper.getMetaTypeProvider(holder);
  }
}
