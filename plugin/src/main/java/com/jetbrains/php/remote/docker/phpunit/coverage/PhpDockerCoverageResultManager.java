package com.jetbrains.php.remote.docker.phpunit.coverage;

import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.phpunit.coverage.PhpRemoteCoverageResultManager;
import org.jetbrains.annotations.NotNull;

/**
 * Coverage of a run in a Docker container: the container sees the report's local folder at the same
 * path in Unix form, so the report is written in place and nothing is copied back.
 */
public class PhpDockerCoverageResultManager extends PhpRemoteCoverageResultManager {
  public PhpDockerCoverageResultManager(@NotNull PhpRemoteSdkAdditionalData sdkData) {
    super(sdkData);
  }

  @Override
  public @NotNull String processCoverageFile(@NotNull String localPath) {
    return DockerUtil.toUnixPath(localPath);
  }

  @Override
  protected void copyFromRemote(@NotNull Project project) {
  }
}
