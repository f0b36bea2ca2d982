// Stand-in for the deployment plugin's ExecutionContextBase: a deployment task's context with its
// progress indicator. No remote files are found here.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.apache.commons.vfs2.FileObject;

public abstract class ExecutionContextBase implements ExecutionContext {
  private final ProgressIndicator myProgressIndicator;

  protected ExecutionContextBase(ProgressIndicator progressIndicator) {
    myProgressIndicator = progressIndicator;
  }

  @Override
  public ProgressIndicator getProgressIndicator() {
    return myProgressIndicator;
  }

  @Override
  public FileObject findRemoteFile(WebServerConfig.RemotePath path, boolean mustExist) {
    return null;
  }
}
