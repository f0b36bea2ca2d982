/*
 * Gathers web debugging settings into one string: seven PhpSettingsCollector calls each receive
 * the same StringBuilder, and its contents after the last call are returned.
 */
package com.jetbrains.php.settingsSummary;

import com.intellij.openapi.project.Project;
import com.intellij.settingsSummary.ProblemType;
import com.jetbrains.php.settingsSummary.util.PhpSettingsCollector;

import org.jetbrains.annotations.NotNull;

public class WebDebugProblemType implements ProblemType {
    @NotNull
    public String collectInfo(@NotNull Project project) {
        StringBuilder sb = new StringBuilder(2000);
        PhpSettingsCollector.collectDebugSettings(project, sb);
        // Besides the settings the CLI summary gathers, this also calls collectIsListening,
        // collectCurrentRunConfiguration, collectDebugServers and collectDbgpProxySettings, but
        // not collectCurrentPHPInterpreter.
        PhpSettingsCollector.collectIsListening(project, sb);
        PhpSettingsCollector.collectCurrentRunConfiguration(project, sb);
        PhpSettingsCollector.collectDebugServers(project, sb);
        PhpSettingsCollector.collectDebugSkippedPaths(project, sb);
        PhpSettingsCollector.collectDebugStepFilters(project, sb);
        PhpSettingsCollector.collectDbgpProxySettings(project, sb);
        String info = sb.toString();

        return info;
    }

    @Override
    public String toString() {
        return "Web Debug";
    }
}
