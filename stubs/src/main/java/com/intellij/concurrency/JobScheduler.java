// Stand-in for the IDE platform's JobScheduler: a shared executor for delayed tasks.
package com.intellij.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class JobScheduler {
  private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "JobScheduler");
    thread.setDaemon(true);
    return thread;
  });

  private JobScheduler() {
  }

  public static ScheduledExecutorService getScheduler() {
    return SCHEDULER;
  }
}
