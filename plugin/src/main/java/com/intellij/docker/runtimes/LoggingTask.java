package com.intellij.docker.runtimes;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.util.ServerRuntimeException;

import org.jetbrains.annotations.NotNull;

/**
 * An agent call that writes its output to a log of the runtime's node: runs on the task executor,
 * reports a failure through the runtime's notifier, and calls onDone either way.
 */
abstract class LoggingTask {
  private static final Logger LOG = Logger.getInstance(LoggingTask.class);
  private final DockerApplicationRuntime myRuntime;

  LoggingTask(@NotNull DockerApplicationRuntime runtime) {
    myRuntime = runtime;
  }

  protected abstract void run(CloudAgentLoggingHandler loggingHandler);

  void perform(Project project, Runnable onDone) {
    String prefix = myRuntime.getApplicationName() + ": ";
    CloudAgentLoggingHandler handler = message -> LOG.info(prefix + message);
    myRuntime.getTaskExecutor().submit(() -> {
      try {
        myRuntime.getAgentTaskExecutor().execute(() -> {
          run(handler);
          return null;
        });
      }
      catch (ServerRuntimeException e) {
        myRuntime.getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
      }
      finally {
        if (onDone != null) onDone.run();
      }
    });
  }
}
