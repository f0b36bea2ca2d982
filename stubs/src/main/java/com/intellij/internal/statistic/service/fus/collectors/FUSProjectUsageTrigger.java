// Stand-in for the IDE platform's FUSProjectUsageTrigger: counts a feature's use in a project for usage statistics (nothing is recorded here).
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.openapi.project.Project;

public class FUSProjectUsageTrigger {
  private static final FUSProjectUsageTrigger INSTANCE = new FUSProjectUsageTrigger();

  public static FUSProjectUsageTrigger getInstance(Project project) {
    return INSTANCE;
  }

  public void trigger(Class<?> collectorClass, String feature) {
  }
}
