// Stand-in for the IDE platform's CounterUsagesCollector: declares a group of counted usage statistics events.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.eventLog.EventLogGroup;

public abstract class CounterUsagesCollector {
  public abstract EventLogGroup getGroup();
}
