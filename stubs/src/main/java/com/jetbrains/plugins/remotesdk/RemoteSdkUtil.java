// Stand-in for the remote SDK plugin's RemoteSdkUtil: runs commands of a remote SDK and tests its
// connection. Commands run on the local machine as written (a PHP job runs the local php); the
// connection test always succeeds and puts the helpers into the temp folder.
package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkException;
import org.apache.commons.vfs2.FileSystemException;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public final class RemoteSdkUtil {
  private RemoteSdkUtil() {
  }

  public static ProcessOutput getProcessOutput(Project project, RemoteSdkCredentials credentials, GeneralCommandLine commandLine)
    throws RemoteSdkException {
    try {
      Process process = commandLine.createProcess();
      CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
      String out = read(process.getInputStream());
      int exitCode = process.waitFor();
      return new ProcessOutput(out, err.join(), exitCode);
    }
    catch (ExecutionException | InterruptedException e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  private static String read(InputStream stream) {
    try (stream) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      stream.transferTo(bytes);
      return bytes.toString(StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }

  public static boolean testConnection(Component parent, RemoteCredentials credentials, boolean showSuccess) {
    return true;
  }

  public static boolean testConnectionAndCreateHelpersPath(Project project, RemoteSdkCredentials credentials, String title,
                                                           RemoteSdkUpdatedCallback callback) throws FileSystemException {
    if (credentials.getHelpersPath() == null || credentials.getHelpersPath().isEmpty()) {
      File helpers = new File(System.getProperty("java.io.tmpdir"), credentials.getDefaultHelpersName());
      helpers.mkdirs();
      credentials.setHelpersPath(helpers.getPath().replace(File.separatorChar, '/'));
      if (callback != null) callback.updated(credentials);
    }
    return true;
  }

  public static CredentialsDeployable createDeployable(RemoteCredentials credentials) {
    CredentialsDeployable deployable = new CredentialsDeployable();
    deployable.setId(credentials.getHost() + ":" + credentials.getPort());
    deployable.setName(credentials.getHost());
    return deployable;
  }

  // Told when the connection test changed the SDK's credentials (e.g. made the helpers path).
  public interface RemoteSdkUpdatedCallback {
    void updated(RemoteSdkCredentials data);
  }
}
