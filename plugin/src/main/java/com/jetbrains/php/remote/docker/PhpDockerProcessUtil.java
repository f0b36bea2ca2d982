/*
 * Resolves Docker accounts for PHP remote interpreters and builds Docker runtimes from them. Every
 * lookup ends in getAccount(String), which rejects a null or empty name and searches the
 * registered remote servers of the Docker cloud type. That method throws RemoteSdkException when
 * no server matches, so a found account is never null. Both runtime factories create the runtime
 * from the found server's configuration. tryGetDockerCredentials picks Compose credentials out of
 * interpreter data and returns null for other connection types.
 */
package com.jetbrains.php.remote.docker;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.remote.DockerComposeCredentialsCase;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsCase;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDockerProcessUtil {

  /**
   * Does the same as the Compose overload below; the two differ only in the holder type, and each
   * uses nothing but its account name.
   */
  @NotNull
  public static RemoteDockerRuntime createDockerRuntime(@NotNull DockerCredentialsHolder credentialsHolder,
                                                        @Nullable Project project)
    throws RemoteSdkException, ServerRuntimeException {
    // A missing or unknown account throws here, before any runtime is created.
    RemoteServer<DockerCloudConfiguration> server = getAccount(credentialsHolder.getAccountName());
    DockerCloudConfiguration cloudConfiguration = server.getConfiguration();
    return RemoteDockerRuntime.create(cloudConfiguration, project);
  }

  @NotNull
  public static RemoteDockerRuntime createDockerRuntime(@NotNull DockerComposeCredentialsHolder credentialsHolder,
                                                        @Nullable Project project)
    throws RemoteSdkException, ServerRuntimeException {
    RemoteServer<DockerCloudConfiguration> server = getAccount(credentialsHolder.getAccountName());
    DockerCloudConfiguration cloudConfiguration = server.getConfiguration();
    return RemoteDockerRuntime.create(cloudConfiguration, project);
  }

  @NotNull
  public static RemoteServer<DockerCloudConfiguration> getAccount(@NotNull RemoteSdkAdditionalData data)
    throws RemoteSdkException {
    // The Ref lets the anonymous handlers pass the name out. If neither handler runs, the name
    // stays null and getAccount(String) reports "Docker account not specified".
    final Ref<String> result = Ref.create();
    data.switchOnConnectionType(new DockerCredentialsCase() {
                                  @Override
                                  public void process(DockerCredentialsHolder credentials) {
                                    result.set(credentials.getAccountName());
                                  }
                                },
                                new DockerComposeCredentialsCase() {
                                  @Override
                                  public void process(DockerComposeCredentialsHolder credentials) {
                                    result.set(credentials.getAccountName());
                                  }
                                });
    return getAccount(result.get());
  }

  /**
   * Shortcut for a plain Docker holder; it runs the same checks as the String overload.
   */
  @NotNull
  public static RemoteServer<DockerCloudConfiguration> getAccount(@NotNull DockerCredentialsHolder docker)
    throws RemoteSdkException {
    return getAccount(docker.getAccountName());
  }

  @NotNull
  public static RemoteServer<DockerCloudConfiguration> getAccount(@Nullable String accountName) throws RemoteSdkException {
    // isEmpty treats null and the empty string alike, so both produce the same "not specified"
    // error.
    if (StringUtil.isEmpty(accountName)) {
      throw new RemoteSdkException("Docker account not specified");
    }

    final DockerCloudType cloudType = DockerCloudType.getInstance();
    // The lookup matches the name only among servers of the Docker cloud type.
    final RemoteServer<DockerCloudConfiguration> result = RemoteServersManager.getInstance().findByName(accountName, cloudType);
    // A missing server becomes an exception, so callers never receive null from this method.
    if (result == null) {
      throw new RemoteSdkException("Docker account not found");
    }
    return result;
  }
  
  @Nullable
  public static DockerComposeCredentialsHolder tryGetDockerCredentials(@NotNull PhpRemoteSdkAdditionalData commonCredentials) {
    // Only the Compose case is registered, so plain Docker or any other connection type leaves the
    // Ref empty and the method returns null.
    Ref<DockerComposeCredentialsHolder> result = Ref.create();
    commonCredentials.switchOnConnectionType(new DockerComposeCredentialsCase() {
      @Override
      public void process(DockerComposeCredentialsHolder credentials) {
        result.set(credentials);
      }
    });
    return result.get();
  }
}
