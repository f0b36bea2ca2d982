package com.jetbrains.php.refactoring.move.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the PHP move refactorings started, finished and cancelled, by the id of the refactoring.
 */
public final class PhpMoveRefactoringUsageCollector extends CounterUsagesCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("php.move.refactoring", 1);
  private static final StringEventField REFACTORING_ID =
    EventFields.String("refactoring_id", List.of("move.function", "move.file.constant", "move.static.members"));
  private static final EventId1<String> STARTED = GROUP.registerEvent("started", REFACTORING_ID);
  private static final EventId1<String> FINISHED = GROUP.registerEvent("finished", REFACTORING_ID);
  private static final EventId1<String> CANCELLED = GROUP.registerEvent("cancelled", REFACTORING_ID);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  public static void triggerMoveRefactoringStarted(@NotNull Project project, @NotNull String refactoringId) {
    STARTED.log(project, refactoringId);
  }

  public static void triggerMoveRefactoringFinished(@NotNull Project project, @NotNull String refactoringId) {
    FINISHED.log(project, refactoringId);
  }

  public static void triggerMoveRefactoringCancelled(@NotNull Project project, @NotNull String refactoringId) {
    CANCELLED.log(project, refactoringId);
  }
}
