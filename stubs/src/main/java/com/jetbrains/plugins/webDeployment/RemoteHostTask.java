// Stand-in for the deployment plugin's RemoteHostTask: a background task on a deployment server. No server can be
// reached here, so doRun reports that and fails.
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.jetbrains.plugins.remotesdk.CredentialsDeployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Runs as a cancellable background task: run hands the indicator to doRun and drops its result. In
 * this stub doRun passes an error line to print, whose body is empty, and returns false. Timeout,
 * owner, background flag, tracker and mode are ignored, and the deployable constructor passes a
 * null server.
 */
public abstract class RemoteHostTask extends Task.Backgroundable {
  protected final Project myProject;
  protected final WebServerConfig myServer;
  protected final PublishConfig myPublishConfig;

  protected RemoteHostTask(Project project, Object connectionOwner, WebServerConfig server, PublishConfig publishConfig, String title,
                           boolean background, DeploymentRevisionTracker revisionTracker, DeploymentMode mode) {
    super(project, title, true);
    myProject = project;
    myServer = server;
    myPublishConfig = publishConfig;
  }

  protected RemoteHostTask(Project project, Object connectionOwner, CredentialsDeployable deployable, PublishConfig publishConfig,
                           String title, boolean background, int timeout, DeploymentRevisionTracker revisionTracker,
                           DeploymentMode mode) {
    this(project, connectionOwner, (WebServerConfig)null, publishConfig, title, background, revisionTracker, mode);
  }

  @Override
  public void run(@NotNull ProgressIndicator indicator) {
    doRun(indicator);
  }

  /** Connects to the server and does the work; true on success. */
  protected boolean doRun(@NotNull ProgressIndicator indicator) {
    print("Deployment servers cannot be reached here", ConsoleViewContentType.ERROR_OUTPUT);
    return false;
  }

  protected void print(String text, ConsoleViewContentType contentType) {
  }

  protected void showBalloon(MessageType type, String text, boolean isSummary) {
  }

  protected boolean canChangeProgressText() {
    return true;
  }

  protected boolean isTolerateSetPermissionsErrors() {
    return false;
  }
}
