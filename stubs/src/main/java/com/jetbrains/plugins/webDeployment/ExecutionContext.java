// Stand-in for the deployment plugin's ExecutionContext: where a deployment task finds remote files
// and reports progress.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public interface ExecutionContext {
  ProgressIndicator getProgressIndicator();

  FileObject findRemoteFile(WebServerConfig.RemotePath path, boolean mustExist) throws FileSystemException;
}
