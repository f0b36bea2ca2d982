// Stand-in for the deployment plugin's TransferTask: a task that copies files to or from a deployment server; ListBased
// runs a list of operations that the subclass builds.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileSystemException;

public abstract class TransferTask extends RemoteHostTask {
  protected TransferTask(Project project, Object connectionOwner, PublishConfig publishConfig, WebServerConfig server, String title,
                         boolean background, DeploymentRevisionTracker revisionTracker, DeploymentMode mode) {
    super(project, connectionOwner, server, publishConfig, title, background, revisionTracker, mode);
  }

  public abstract static class ListBased extends TransferTask {
    protected ListBased(Project project, boolean background, PublishConfig publishConfig, WebServerConfig server, String title,
                        boolean a, boolean b, boolean cancellable, DeploymentRevisionTracker revisionTracker) {
      this(project, ConnectionOwnerFactory.createConnectionOwner(project), background, publishConfig, server, title, a, b, cancellable,
           revisionTracker, DeploymentMode.CUSTOM);
    }

    protected ListBased(Project project, Object connectionOwner, boolean background, PublishConfig publishConfig, WebServerConfig server,
                        String title, boolean a, boolean b, boolean cancellable, DeploymentRevisionTracker revisionTracker,
                        DeploymentMode mode) {
      super(project, connectionOwner, publishConfig, server, title, background, revisionTracker, mode);
    }

    /** The operations to run, with the errors and exclusions met while building them. */
    protected abstract ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException;

    public static class ResultWithErrors {
      public final List<TransferOperation> operations;
      public final DeploymentPathUtils.ErrorsAndExclusions errors;

      public ResultWithErrors(List<? extends TransferOperation> operations, DeploymentPathUtils.ErrorsAndExclusions errors) {
        this.operations = new ArrayList<>(operations);
        this.errors = errors;
      }
    }
  }
}
