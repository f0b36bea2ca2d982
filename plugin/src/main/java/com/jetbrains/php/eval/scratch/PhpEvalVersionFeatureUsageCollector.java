/*
 * Usage statistics counter that logs one event for each eval run, carrying the PHP version used.
 * The version field accepts the combo box's branch versions, eol or an empty string, or any value
 * that matches the version regexp rule.
 */
package com.jetbrains.php.eval.scratch;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpEvalVersionFeatureUsageCollector extends CounterUsagesCollector {
  public static final EventLogGroup GROUP = new EventLogGroup("php.eval.run", 2);

  private static final StringEventField VERSION = new StringEventField("version") {
    @Override
    public @NotNull List<String> getValidationRule() {
      List<String> versions = new ArrayList<>(PhpEvalVersionsToRunComboBoxAction.BRANCH_VERSIONS);
      versions.add("eol");
      versions.add("");
      // With branch versions 8.3 and 8.2, the first rule becomes {enum:8.3|8.2|eol|}; the trailing
      // empty alternative admits an empty version.
      return List.of("{enum:" + String.join("|", versions) + "}", "{regexp#version}");
    }
  };

  public static final EventId1<String> EVAL_RUN = GROUP.registerEvent("action.executed", VERSION);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  public static void logAction(@NotNull String version) {
    EVAL_RUN.log(version);
  }
}
