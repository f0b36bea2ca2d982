// Stand-in for the IDE platform's ProjectUsageTriggerCollector: a named group of usage triggers counted per project.
package com.intellij.internal.statistic.service.fus.collectors;

public abstract class ProjectUsageTriggerCollector {
  public abstract String getGroupId();
}
