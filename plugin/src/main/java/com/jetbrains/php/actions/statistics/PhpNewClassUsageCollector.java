/*
 * Registers a project usage trigger collector for the PHP new-class statistics, supplying only its
 * group id.
 */
package com.jetbrains.php.actions.statistics;

import com.intellij.internal.statistic.service.fus.collectors.ProjectUsageTriggerCollector;

import org.jetbrains.annotations.NotNull;

public class PhpNewClassUsageCollector extends ProjectUsageTriggerCollector {
    @NotNull
    @Override
    public String getGroupId() {
        return "statistics.php.new.class";
    }
}
