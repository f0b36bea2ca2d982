/*
 * Gathers PHPUnit settings, the current run configuration and the current PHP interpreter into one
 * string through a single StringBuilder shared by three collector calls; toString gives a fixed
 * label.
 */
package com.jetbrains.php.settingsSummary;

import com.intellij.openapi.project.Project;
import com.intellij.settingsSummary.ProblemType;
import com.jetbrains.php.settingsSummary.util.PhpSettingsCollector;

import org.jetbrains.annotations.NotNull;

public class PhpUnitProblemType implements ProblemType {
  @Override
  public String toString() {
    return "PHPUnit";
  }

  @NotNull
  public String collectInfo(@NotNull Project project) {
    // Capacity 2000 is a starting size, not a limit.
    StringBuilder sb = new StringBuilder(2000);

    PhpSettingsCollector.collectPhpUnitSettings(project, sb);
    PhpSettingsCollector.collectCurrentRunConfiguration(project, sb);
    PhpSettingsCollector.collectCurrentPHPInterpreter(project, sb);

    String info = sb.toString();

    return info;
  }
}
