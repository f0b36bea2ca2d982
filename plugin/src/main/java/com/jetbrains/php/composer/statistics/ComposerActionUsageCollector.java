/*
 * Declares the project usage trigger collector for Composer actions, identified only by the
 * statistics group id below.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.internal.statistic.service.fus.collectors.ProjectUsageTriggerCollector;

import org.jetbrains.annotations.NotNull;

public class ComposerActionUsageCollector extends ProjectUsageTriggerCollector {
    @NotNull
    @Override
    public String getGroupId() {
        return "statistics.php.composer.actions";
    }
}
