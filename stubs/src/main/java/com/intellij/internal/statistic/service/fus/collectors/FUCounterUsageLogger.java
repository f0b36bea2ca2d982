// Stand-in for the IDE platform's FUCounterUsageLogger: usage statistics events (nothing is sent).
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.openapi.project.Project;

public class FUCounterUsageLogger {
  private static final FUCounterUsageLogger INSTANCE = new FUCounterUsageLogger();

  public static FUCounterUsageLogger getInstance() {
    return INSTANCE;
  }

  public void logEvent(Project project, String groupId, String eventId, FeatureUsageData data) {
  }
}
