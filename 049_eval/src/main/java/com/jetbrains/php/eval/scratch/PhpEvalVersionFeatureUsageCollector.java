/*
 * Counts eval runs under the "php.eval.run" group, tagging each with a version string that
 * validates against the fallback interpreter versions, the all-versions and end-of-life choices,
 * or the "version" regexp.
 */
package com.jetbrains.php.eval.scratch;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.jetbrains.php.eval.Php3v4lInterpretersService;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class PhpEvalVersionFeatureUsageCollector extends CounterUsagesCollector {
  public static final EventLogGroup GROUP = new EventLogGroup("php.eval.run", 4);

  private static final StringEventField VERSION = new StringEventField("version") {
    @Override
    public @NotNull List<String> getValidationRule() {
      // The first rule joins every allowed id with "|" inside an enum pattern, so ids a and b give
      // "{enum:a|b}"; the second rule accepts any value that matches the "version" regexp.
      return List.of(
        "{enum:" + Stream.concat(getVersions(),
                                 Stream.of(PhpEvalVersionsToRunComboBoxAction.ALL_VERSIONS,
                                           PhpEvalVersionsToRunComboBoxAction.EOL_VERSION))
          .map(Php3v4lInterpretersService.Php3v4lInterpreterVersion::getId)
          .collect(Collectors.joining("|")) + "}",
        "{regexp#version}");
    }
  };

  @NotNull
  private static Stream<Php3v4lInterpretersService.@NotNull Php3v4lInterpreterVersion> getVersions() {
    // Flattens the members of every fallback group into one stream of versions.
    return Php3v4lInterpretersService.Companion.getFALLBACK_GROUPS().stream()
      .flatMap(group -> group.getMembers().stream());
  }

  /**
   * Static fields initialize in textual order, so GROUP and VERSION must stay declared above this
   * registration.
   */
  public static final EventId1<String> EVAL_RUN = GROUP.registerEvent("action.executed", VERSION);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  /**
   * Logs one "action.executed" event carrying the given version.
   */
  public static void logAction(@NotNull String version) {
    EVAL_RUN.log(version);
  }
}
