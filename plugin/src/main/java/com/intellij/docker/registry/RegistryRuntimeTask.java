/*
 * Runs a registry operation through two executors. performAsyncWithNotification submits work to
 * the server task executor, which hands the subclass's doPerform to the agent task executor along
 * with a callback. The callback logs each progress step at debug level. On success it runs the
 * succeeded hook and then shows an info notification; on failure it shows an error notification. A
 * ServerRuntimeException thrown by the agent executor is also shown as an error.
 */
package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.OngoingProcess;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudNotifier;
import com.intellij.remoteServer.util.ServerRuntimeException;

/**
 * A push or pull against a registry: started through the agent, which reports progress and the
 * end; the end is shown as a notification.
 */
public abstract class RegistryRuntimeTask {
  private static final Logger LOG = Logger.getInstance(RegistryRuntimeTask.class);
  private static final CloudNotifier NOTIFIER = new CloudNotifier("Docker registry");

  protected abstract OngoingProcess doPerform(DockerAgentProgressCallback progressCallback);

  /**
   * Called once the agent reports success, before the success notification.
   */
  protected void succeeded() {
  }

  public void performAsyncWithNotification(Project project,
                                           ServerTaskExecutor taskExecutor,
                                           AgentTaskExecutor agentTaskExecutor,
                                           String progressTitle,
                                           String successMessage) {
    // A new callback is made on each call and captures that call's title and success message for
    // its notifications.
    DockerAgentProgressCallback callback = new DockerAgentProgressCallback() {
      @Override
      public void step(String message) {
        LOG.debug(progressTitle + ": " + message);
      }

      @Override
      public void succeeded(String message) {
        RegistryRuntimeTask.this.succeeded();
        NOTIFIER.showMessage(successMessage, MessageType.INFO);
      }

      @Override
      public void failed(String message) {
        // The failure text reads "<title> failed: <agent message>", for example "Push failed:
        // denied".
        NOTIFIER.showMessage(progressTitle + " failed: " + message, MessageType.ERROR);
      }
    };
    taskExecutor.submit(() -> {
      try {
        // The OngoingProcess from doPerform goes to the agent executor and is not kept here.
        agentTaskExecutor.execute(() -> doPerform(callback));
      }
      catch (ServerRuntimeException e) {
        NOTIFIER.showMessage(e.getMessage(), MessageType.ERROR);
      }
    });
  }
}
