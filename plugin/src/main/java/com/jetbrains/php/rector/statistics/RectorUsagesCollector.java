/*
 * Defines a feature-usage counter group for Rector with two events. One is logged when an
 * execution ends and records how it ended. The other is logged when changes are applied and
 * records whether all or only part were accepted. Both events are registered on the shared static
 * group when the class initializes, and getGroup hands that group to the platform's statistics
 * collector.
 */
package com.jetbrains.php.rector.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

@SuppressWarnings("UnstableApiUsage")
public class RectorUsagesCollector extends CounterUsagesCollector {
  /**
   * Every event below registers into this group, so all of them are reported under this id and
   * version.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.rector.usages", 1);

  /**
   * Type of ending of rector execution
   */
  public enum RectorFinishedType {
    SUCCEED,
    CANCELLED,
    FAILED
  }

  private static final EventField<RectorFinishedType> FINISHED_EVENT_FIELD =
    EventFields.Enum("finish_type", RectorFinishedType.class);
  /**
   * Account count of rector command execution
   */
  public static final EventId1<RectorFinishedType> EXECUTION_FINISHED =
    GROUP.registerEvent("rector.exec.finished", FINISHED_EVENT_FIELD);

  /**
   * Type of accepted changes
   */
  public enum RectorChangesAppliedType {
    ALL,
    PARTIAL
  }

  private static final EventField<RectorChangesAppliedType> APPLIED_CHANGES_EVENT_FIELD =
    EventFields.Enum("applied_type", RectorChangesAppliedType.class);
  /**
   * Account count of accepted changes by users
   */
  public static final EventId1<RectorChangesAppliedType> CHANGES_APPLIED =
    GROUP.registerEvent("rector.changes.applied", APPLIED_CHANGES_EVENT_FIELD);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
