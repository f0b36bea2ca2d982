/*
 * Groups usage events of debug sessions under one statistics group at version 1. Other code logs
 * the two public navigate-link events directly. The private session-ended event is logged only
 * through logSessionEnded on the shared instance.
 */
package com.jetbrains.php.debug;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.jetbrains.php.debug.connection.PhpDebugConnection;

import org.jetbrains.annotations.NotNull;

/**
 * Usage counters of a debug session: the "navigate to" link in the variables view shown and clicked, and sessions
 * that ended.
 */
public final class PhpDebugSessionLogger extends CounterUsagesCollector {
  /**
   * getGroup returns this group, so every event registered on it is reported under one group id
   * and version.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.debug.session", 1);
  public static final EventId NAVIGATE_LINK_SHOWN = GROUP.registerEvent("navigate.link.shown");
  public static final EventId NAVIGATE_LINK_CLICKED = GROUP.registerEvent("navigate.link.clicked");
  private static final EventId SESSION_ENDED = GROUP.registerEvent("session.ended");

  /**
   * One shared instance, handed out by getInstance, so callers log session ends without making
   * collectors.
   */
  private static final PhpDebugSessionLogger INSTANCE = new PhpDebugSessionLogger();

  public static PhpDebugSessionLogger getInstance() {
    return INSTANCE;
  }

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  public void logSessionEnded(@NotNull PhpDebugConnection<?, ?> connection) {
    SESSION_ENDED.log(null);
  }
}
