/*
 * Logs PHP move-refactoring statistics to a single event group holding three events: started,
 * finished and cancelled. Each event carries one string field naming the kind of move, taken from
 * a fixed list of ids. Each static trigger method logs one event with the id it is given.
 */
package com.jetbrains.php.refactoring.move.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Counts the PHP move refactorings that start, finish or are cancelled, by the kind of move.
 */
public class PhpMoveRefactoringUsageCollector extends CounterUsagesCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("php.move.refactoring", 1);
  /**
   * The ids this field allows; PhpMoveMemberDelegate passes "move.static.members".
   */
  private static final StringEventField REFACTORING =
    EventFields.String("refactoring", List.of("move.file.constant", "move.function", "move.static.members"));

  private static final EventId1<String> STARTED = GROUP.registerEvent("started", REFACTORING);
  private static final EventId1<String> FINISHED = GROUP.registerEvent("finished", REFACTORING);
  private static final EventId1<String> CANCELLED = GROUP.registerEvent("cancelled", REFACTORING);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  public static void triggerMoveRefactoringStarted(@NotNull Project project, @NotNull String refactoringId) {
    // One call logs one event, so a move that starts and is then cancelled logs two events with
    // the same id.
    STARTED.log(refactoringId);
  }

  public static void triggerMoveRefactoringFinished(@NotNull Project project, @NotNull String refactoringId) {
    FINISHED.log(refactoringId);
  }

  public static void triggerMoveRefactoringCancelled(@NotNull Project project, @NotNull String refactoringId) {
    CANCELLED.log(refactoringId);
  }
}
