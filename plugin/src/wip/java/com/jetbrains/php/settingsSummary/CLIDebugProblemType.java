/*
 * Gathers command-line debug settings into one text by passing a single shared StringBuilder to
 * four PhpSettingsCollector calls in turn and returning its final contents.
 */
package com.jetbrains.php.settingsSummary;

import com.intellij.openapi.project.Project;
import com.intellij.settingsSummary.ProblemType;
import com.jetbrains.php.settingsSummary.util.PhpSettingsCollector;

import org.jetbrains.annotations.NotNull;

public class CLIDebugProblemType implements ProblemType {
    @NotNull
    public String collectInfo(@NotNull Project project) {
        // 2000 is only the starting capacity; the builder grows if more is written.
        StringBuilder sb = new StringBuilder(2000);
        PhpSettingsCollector.collectDebugSettings(project, sb);
        PhpSettingsCollector.collectDebugSkippedPaths(project, sb);
        PhpSettingsCollector.collectDebugStepFilters(project, sb);
        PhpSettingsCollector.collectCurrentPHPInterpreter(project, sb);
        String info = sb.toString();

        return info;
    }

    @Override
    public String toString() {
        return "CLI Debug";
    }
}
