// Stand-in for the remote SDK plugin's RemoteTransfer: file transfer between this machine and a
// remote SDK's host. The "host" is the local machine here: connections resolve local paths and the
// helpers are copied into the SDK's helpers folder.
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkCredentials;
import com.jetbrains.plugins.webDeployment.ExecutionContextBase;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;

import java.awt.Component;
import java.util.Set;

/**
 * Keeps the project and a helpers config that reads and writes the helpers path and checked flag
 * on the given credentials. uploadHelpers opens a fresh connection, copies each local path into
 * the helpers path, and sets the checked flag only when every copy succeeds; the first
 * FileSystemException ends it silently. The snapshot flag and title are ignored. The execution
 * context resolves paths through its connection and gives null when resolution fails, or when
 * mustExist is set and the file is absent.
 */
public class RemoteTransfer {
  private final Project myProject;
  private final HelpersTransferConfig myHelpersTransferConfig;

  public RemoteTransfer(Project project, Component component, RemoteSdkCredentials data) {
    myProject = project;
    myHelpersTransferConfig = new HelpersTransferConfig(data);
  }

  public Project getProject() {
    return myProject;
  }

  public HelpersTransferConfig getHelpersTransferConfig() {
    return myHelpersTransferConfig;
  }

  protected RemoteConnection openConnection(String title, CredentialsDeployable deployable, ProgressIndicator indicator) throws FileSystemException {
    return new RemoteConnection();
  }

  protected RemoteSdkExecutionContext getRemoteSdkExecutionContext(ProgressIndicator indicator, RemoteConnection connection,
                                                                   CredentialsDeployable deployable) {
    return new RemoteSdkExecutionContext(indicator, connection);
  }

  // Copies each local helpers folder into the remote helpers path.
  protected void uploadHelpers(boolean uploadOnSnapshot, Set<String> localPaths, String helpersPath, String title) {
    RemoteConnection connection = new RemoteConnection();
    try {
      for (String localPath : localPaths) {
        connection.resolveFile(helpersPath).copyFrom(connection.resolveFile(localPath), Selectors.SELECT_ALL);
      }
      myHelpersTransferConfig.setHelpersVersionChecked(true);
    }
    catch (FileSystemException ignored) {
    }
  }

  // Where the helpers of the SDK go.
  public static class HelpersTransferConfig {
    private final RemoteSdkCredentials myData;

    HelpersTransferConfig(RemoteSdkCredentials data) {
      myData = data;
    }

    public String getHelpersPath() {
      return myData.getHelpersPath();
    }

    public void setHelpersVersionChecked(boolean checked) {
      myData.setHelpersVersionChecked(checked);
    }

    public void createFileTransferConfig(CredentialsDeployable deployable) {
    }
  }

  // A deployment context whose remote files are paths of the connection.
  public static class RemoteSdkExecutionContext extends ExecutionContextBase {
    private final RemoteConnection myConnection;
    private boolean myPromptForOverwrite;
    private boolean myServerSideModification = true;

    public RemoteSdkExecutionContext(ProgressIndicator indicator, RemoteConnection connection) {
      super(indicator);
      myConnection = connection;
    }

    @Override
    public FileObject findRemoteFile(WebServerConfig.RemotePath path, boolean mustExist) {
      try {
        FileObject file = myConnection.resolveFile(path.path);
        return mustExist && !file.exists() ? null : file;
      }
      catch (FileSystemException e) {
        return null;
      }
    }

    public void setPromptForOverwrite(boolean promptForOverwrite) {
      myPromptForOverwrite = promptForOverwrite;
    }

    public void setServerSideModification(boolean serverSideModification) {
      myServerSideModification = serverSideModification;
    }
  }
}
