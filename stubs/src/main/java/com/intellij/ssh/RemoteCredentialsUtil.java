// Stand-in for the IDE platform's RemoteCredentialsUtil: SSH connections and processes from
// credentials.
package com.intellij.ssh;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;

public final class RemoteCredentialsUtil {
  private RemoteCredentialsUtil() {
  }

  public static ConnectionBuilder connectionBuilder(RemoteCredentials credentials, Project project) {
    return new ConnectionBuilder(credentials.getHost(), credentials.getPort());
  }

  /**
   * Ignores the connection; the command runs locally, not over SSH.
   */
  public static ExecBuilder processBuilder(ConnectionBuilder connectionBuilder, GeneralCommandLine commandLine) {
    return new ExecBuilder(commandLine);
  }
}
