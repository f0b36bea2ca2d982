/*
 * Defines the usage-statistics event group for the extract-function quick fix, holding one event
 * that is logged when its dialog closes. The static fields are package-private so other code in
 * the package can attach values to DIALOG_CLOSED, such as how many candidates were offered, which
 * one was picked, its size and complexity metrics, and whether the refactoring ran. getGroup
 * exposes the group so the statistics framework can register the collector.
 */
package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

public class PhpExtractFunctionFixLogger extends CounterUsagesCollector {

  /**
   * The second argument is the group version, which the statistics framework uses to tell event
   * schemas apart.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.architecture.extract.function", 1);

  static final EventField<Integer> NUMBER_OF_CANDIDATES = EventFields.Int("number_of_candidates");
  static final EventField<Integer> CHOSEN_CANDIDATE_NUMBER = EventFields.Int("chosen_candidate_number");
  static final EventField<Integer> LINES_OF_CODE = EventFields.Int("lines_of_code");
  static final EventField<Integer> CYCLOMATIC_COMPLEXITY = EventFields.Int("cyclomatic_complexity");
  static final EventField<Integer> MAX_NESTING_DEPTH = EventFields.Int("max_nesting_depth");
  static final EventField<Integer> OUTPUT_VARIABLES = EventFields.Int("output_variables");
  static final EventField<Boolean> REFACTORING_APPLIED = EventFields.Boolean("refactoring_applied");

  /**
   * A vararg event accepts any subset of the listed fields at log time, so callers may omit values
   * they do not have.
   */
  static final VarargEventId DIALOG_CLOSED = GROUP.registerVarargEvent("dialog.closed", //NON-NLS
                                                                       NUMBER_OF_CANDIDATES,
                                                                       CHOSEN_CANDIDATE_NUMBER,
                                                                       LINES_OF_CODE,
                                                                       OUTPUT_VARIABLES,
                                                                       CYCLOMATIC_COMPLEXITY,
                                                                       MAX_NESTING_DEPTH,
                                                                       REFACTORING_APPLIED
                                                                       );

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
