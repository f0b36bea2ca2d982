// Stand-in for the deployment plugin's EditRemoteFileAction: opens a remote file in an editor; no
// editor is opened here.
package com.jetbrains.plugins.webDeployment.remoteEdit;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.apache.commons.vfs2.FileObject;

public class EditRemoteFileAction {
  public static void editRemoteFile(Object server, Project project, FileObject file, RemoteConnection connection, String serverName) {
  }
}
