package com.intellij.docker;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of one Docker deployment: the source file (Dockerfile or main compose file) and, for
 * compose, further compose files, the services to start, the environment and whether to build
 * first.
 */
public class DockerDeploymentConfiguration extends DeploymentConfiguration {
  private String mySourceFilePath;
  private List<String> mySecondarySourceFiles = new ArrayList<>();
  private List<String> myServices = new ArrayList<>();
  private List<DockerEnvVar> myEnvVars = new ArrayList<>();
  private String myContainerName;
  private boolean myBuildOnly;
  private boolean myForceBuild;

  public @Nullable String getSourceFilePath() {
    return mySourceFilePath;
  }

  public @NotNull List<String> getSecondarySourceFiles() {
    return mySecondarySourceFiles;
  }

  public @NotNull List<String> getServices() {
    return myServices;
  }

  public void setServices(@NotNull List<String> services) {
    myServices = new ArrayList<>(services);
  }

  public @NotNull List<DockerEnvVar> getEnvVars() {
    return myEnvVars;
  }

  public void setEnvVars(@NotNull List<? extends DockerEnvVar> envVars) {
    myEnvVars = new ArrayList<>(envVars);
  }

  public @Nullable String getContainerName() {
    return myContainerName;
  }

  public boolean isBuildOnly() {
    return myBuildOnly;
  }

  public boolean isForceBuild() {
    return myForceBuild;
  }

  public void setForceBuild(boolean forceBuild) {
    myForceBuild = forceBuild;
  }

  /**
   * Source paths are stored relative to the project folder when they lie inside it, so the
   * settings move with the project.
   */
  public static final class ProjectAwareHelper {
    private ProjectAwareHelper() {
    }

    public static @Nullable File getSourceFile(@NotNull Project project, @Nullable String path) {
      if (path == null || path.isBlank()) return null;
      Path result = Path.of(path);
      String basePath = project.getBasePath();
      if (!result.isAbsolute() && basePath != null) {
        result = Path.of(basePath).resolve(result);
      }
      return result.normalize().toFile();
    }

    /**
     * The first file becomes the source file, the others the secondary ones, in order.
     */
    public static void setManySourceFiles(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration,
                                          @NotNull List<File> files) {
      List<String> paths = new ArrayList<>();
      for (File file : files) {
        paths.add(toStoredPath(project, file));
      }
      configuration.mySourceFilePath = paths.isEmpty() ? null : paths.get(0);
      configuration.mySecondarySourceFiles = paths.isEmpty() ? new ArrayList<>() : new ArrayList<>(paths.subList(1, paths.size()));
    }

    private static @NotNull String toStoredPath(@NotNull Project project, @NotNull File file) {
      Path path = file.toPath().toAbsolutePath().normalize();
      String basePath = project.getBasePath();
      if (basePath != null) {
        Path base = Path.of(basePath).toAbsolutePath().normalize();
        if (path.startsWith(base)) return base.relativize(path).toString();
      }
      return path.toString();
    }
  }
}
