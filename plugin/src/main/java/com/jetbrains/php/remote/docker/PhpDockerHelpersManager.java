/*
 * Supplies helper scripts to Docker-based PHP interpreters. A single static image creator, shared
 * by every instance, packages the local helpers root so that other containers can mount it, either
 * through volumes-from entries or through a shared volume. Each instance, in turn, resolves script
 * paths against the helpers path held in its own SDK data.
 */
package com.jetbrains.php.remote.docker;

import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.compose.service.commands.SharedVolume;
import com.intellij.docker.remote.run.DockerHelpersImageCreator;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.remote.PhpRemoteTransfer;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDockerHelpersManager extends PhpSdkHelpersManager {

  private static final String PHPSTORM_HELPERS_SERVICE_NAME = "phpstorm_helpers";

  private final PhpRemoteSdkAdditionalData mySdkData;

  /**
   * Static, so every instance and both static accessors use this one creator; the service name
   * constant is passed as both its first and its last constructor argument.
   */
  private static final DockerHelpersImageCreator myHelpersImageCreator =
    new DockerHelpersImageCreator(PHPSTORM_HELPERS_SERVICE_NAME,
                                  "com.jetbrains.phpstorm_helpers.version",
                                  "/opt/.phpstorm_helpers",
                                  "PHPSTORM_HELPERS_DIRECTORY",
                                  PHPSTORM_HELPERS_SERVICE_NAME) {
      @NotNull
      @Override
      protected List<File> getHelpersRoots() throws IOException {
        // Offers exactly one root, the local helpers directory from PhpRemoteTransfer, rebuilt as
        // a File from its path.
        return Collections.singletonList(new File(PhpRemoteTransfer.getHelpersRoot().getPath()));
      }
    };

  public PhpDockerHelpersManager(PhpRemoteSdkAdditionalData sdkData) {
    mySdkData = sdkData;
  }

  /**
   * Both static accessors hand the runtime straight to the shared creator, so any IO or server
   * failure comes from there.
   */
  @NotNull
  public static DockerVolumesFrom[] getHelpersContainerVolumesFrom(RemoteDockerRuntime runtime) throws IOException, ServerRuntimeException {
    return myHelpersImageCreator.getHelpersContainerVolumesFrom(runtime);
  }

  @NotNull
  public static SharedVolume getHelpersContainerSharedVolume(RemoteDockerRuntime runtime) throws IOException, ServerRuntimeException {
    return myHelpersImageCreator.getHelpersContainerSharedVolume(runtime);
  }

  @Nullable
  @Override
  public String getHelperScript(@NotNull String scriptName) {
    // Always joins with a forward slash, whatever the local separator; e.g. helpers path /h and
    // script a.php give /h/a.php.
    return mySdkData.getHelpersPath() + '/' + scriptName;
  }

  @Override
  public void update(@NotNull Project project, @Nullable JComponent parent) {

  }
}
