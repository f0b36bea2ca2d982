// Stand-in for the deployment plugin's PublishActionUtil: the upload operations for local files (none here, as no
// server can be reached).
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.TransferTask;

import java.util.Collection;
import java.util.Collections;

public final class PublishActionUtil {
  private PublishActionUtil() {
  }

  public static TransferTask.ListBased.ResultWithErrors scanFiles(ExecutionContext context, Collection<VirtualFile> roots) {
    return new TransferTask.ListBased.ResultWithErrors(Collections.emptyList(), new DeploymentPathUtils.ErrorsAndExclusions());
  }
}
