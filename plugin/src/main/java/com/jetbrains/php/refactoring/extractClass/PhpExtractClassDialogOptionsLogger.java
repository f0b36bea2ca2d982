/*
 * Declares one statistics event group, version 1, with a single event, "dialog.closed", that
 * carries member counts and three flags. Callers log through DIALOG_CLOSED, passing values for the
 * fields below. getGroup hands the group to the usage-statistics framework.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.BooleanEventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.IntEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

/**
 * Counts how the Extract Class dialog closes: how many members it offered and preselected, how many were chosen,
 * whether accessors were generated and whether the refactoring ran.
 */
public class PhpExtractClassDialogOptionsLogger extends CounterUsagesCollector {
  /**
   * The group id and version together identify this event scheme to the statistics framework.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.extract.class.dialog", 1);

  public static final IntEventField NUMBER_OF_MEMBERS = EventFields.Int("number_of_members");
  public static final IntEventField NUMBER_OF_PRESELECTED_MEMBERS = EventFields.Int("number_of_preselected_members");
  public static final IntEventField NUMBER_OF_SELECTED_MEMBERS = EventFields.Int("number_of_selected_members");
  public static final BooleanEventField INVOKED_EXPLICITLY = EventFields.Boolean("invoked_explicitly");
  public static final BooleanEventField GENERATE_ACCESSORS = EventFields.Boolean("generate_accessors");
  public static final BooleanEventField REFACTORING_APPLIED = EventFields.Boolean("refactoring_applied");

  /**
   * As a vararg event, each logging call passes field-value pairs, so the fields it reports are
   * listed at the call.
   */
  public static final VarargEventId DIALOG_CLOSED =
    GROUP.registerVarargEvent("dialog.closed", NUMBER_OF_MEMBERS, NUMBER_OF_PRESELECTED_MEMBERS, NUMBER_OF_SELECTED_MEMBERS,
                              INVOKED_EXPLICITLY, GENERATE_ACCESSORS, REFACTORING_APPLIED);

  @Override
  public EventLogGroup getGroup() {
    // The framework uses this group to learn which events this collector may record.
    return GROUP;
  }
}
