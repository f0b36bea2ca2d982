/*
 * Common contract for one test framework configuration: its framework type, executable path,
 * configuration-file settings and copying. compareTo gives a sort order for lists of
 * configurations, and copyTo copies the shared editable settings between instances.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTestFrameworkConfiguration {
  @NotNull
  String getId();

  @NotNull
  String getPresentableName(@Nullable Project project);

  @NotNull
  PhpTestFrameworkType getFrameworkType();

  void setFrameworkType(@NotNull PhpTestFrameworkType frameworkType);

  boolean isLocal();

  boolean isProjectLevel();

  @Nullable
  String getExecutablePath();

  void setExecutablePath(@Nullable String executablePath);

  boolean isUseConfigurationFile();

  void setUseConfigurationFile(boolean flag);

  @Nullable
  String getConfigurationFilePath();

  void setConfigurationFilePath(@Nullable String configFilePath);

  @Nullable
  PhpTestFrameworkConfiguration copyWithSettingsSource(@Nullable Project project);

  @NotNull
  PhpTestFrameworkConfiguration copy();

  /**
   * Orders by framework type first. Within a type, a local o1 sorts first, then a local o2. All
   * remaining pairs are ordered by presentable name, case-sensitively, since the ignore-case
   * argument is false.
   */
  static int compareTo(@Nullable Project project, @NotNull PhpTestFrameworkConfiguration o1, @NotNull PhpTestFrameworkConfiguration o2) {
    PhpTestFrameworkType type1 = o1.getFrameworkType();
    PhpTestFrameworkType type2 = o2.getFrameworkType();
    if (type1 != type2) {
      return type1.compareTo(type2);
    }
    if (o1.isLocal()) {
      return -1;
    }
    if (o2.isLocal()) {
      return 1;
    }

    return StringUtil.compare(o1.getPresentableName(project), o2.getPresentableName(project), false);
  }

  /**
   * Only the type, executable path, use-flag and configuration file path are copied; the target's
   * id and interpreter binding are kept. The same target object is returned, so calls can be
   * chained.
   */
  default @NotNull PhpTestFrameworkConfiguration copyTo(@NotNull PhpTestFrameworkConfiguration configuration) {
    configuration.setFrameworkType(this.getFrameworkType());
    configuration.setExecutablePath(this.getExecutablePath());
    configuration.setUseConfigurationFile(this.isUseConfigurationFile());
    configuration.setConfigurationFilePath(this.getConfigurationFilePath());
    return configuration;
  }
}
