/*
 * Names a Dockerfile deployment after its source file, adding the container name when one is known
 * from the runtime or the configuration.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.runtimes.DockerApplicationRuntime;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deployments built from a Dockerfile: an image, and a container unless the configuration says to
 * build only.
 */
public class DockerFileDeploymentSourceType extends DockerSingletonDeploymentSourceType {
  @Override
  public @NotNull String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration,
                                                      @Nullable DockerApplicationRuntime runtime) {
    // Only the last path element is shown, so "/work/app/Dockerfile.dev" gives "Dockerfile.dev";
    // with no path set, the literal "Dockerfile" is used.
    String file = configuration.getSourceFilePath() == null ? "Dockerfile" : String.valueOf(Path.of(configuration.getSourceFilePath()).getFileName());
    String container = getPresentableContainerNamePiece(configuration, runtime);
    // An empty container piece leaves just the file name; otherwise the result is like
    // "Dockerfile.dev: web".
    return container.isEmpty() ? file : file + ": " + container;
  }
}
