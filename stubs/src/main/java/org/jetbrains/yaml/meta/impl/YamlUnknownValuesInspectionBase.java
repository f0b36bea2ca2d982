// Stand-in for the YAML plug-in's YamlUnknownValuesInspectionBase: reports values that the file's
// schema does not allow (no YAML tree is walked here).
package org.jetbrains.yaml.meta.impl;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class YamlUnknownValuesInspectionBase extends LocalInspectionTool {
  protected abstract @Nullable YamlMetaTypeProvider getMetaTypeProvider(@NotNull ProblemsHolder holder);
}
