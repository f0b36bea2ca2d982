// Stand-in for the remote SDK plugin's RemoteSdkSessionUtil: checks that a session to the host can
// be opened. The local machine always answers here.
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.project.Project;
import com.intellij.ssh.ConnectionBuilder;

public final class RemoteSdkSessionUtil {
  private RemoteSdkSessionUtil() {
  }

  public static void checkConnection(ConnectionBuilder connectionBuilder, Project project) {
  }

  public static void checkConnectionInBackground(ConnectionBuilder connectionBuilder) {
  }
}
