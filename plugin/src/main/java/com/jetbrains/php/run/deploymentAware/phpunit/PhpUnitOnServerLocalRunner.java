/*
 * Runs PHPUnit on a server that reads the project's local files, so the only file written is the
 * launcher script. chooseLauncherDirectory picks its directory and stores the target in
 * myLauncherFile, uploadFiles writes the launcher text there, and cleanup deletes it. That field
 * is the state the three share, so chooseLauncherDirectory must run before the other two.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs PHPUnit on a server that serves the project's files in place: nothing is transferred, the
 * launcher script is written into the local root of the tests' mapping and deleted after the run.
 */
public class PhpUnitOnServerLocalRunner extends PhpUnitOnServerRunner {
  /**
   * Stays null until chooseLauncherDirectory runs.
   */
  private File myLauncherFile;

  public PhpUnitOnServerLocalRunner(@NotNull PhpUnitRemoteRunConfiguration.Settings parameters, @NotNull WebServerConfig server) {
    super(parameters, server);
  }

  @Override
  protected String chooseLauncherDirectory(@NotNull PublishConfig publishConfig, @NotNull VirtualFile testsDir) {
    // The pair's first element is the mapping nearest to the tests directory and may be null.
    DeploymentPathMapping mapping = publishConfig.getNearestMappingForLocal(testsDir.getPath(), false, true, true, myServer).getFirst();
    // Without a mapping the launcher goes next to the tests.
    String directory = mapping != null ? mapping.getLocalPath() : testsDir.getPath();
    // For a mapping whose local path is /srv/app, the launcher becomes /srv/app/SCRIPT_FILE.
    myLauncherFile = new File(directory, SCRIPT_FILE);
    return directory;
  }

  @Override
  protected boolean uploadFiles(@NotNull Project project,
                                @NotNull PublishConfig publishConfig,
                                @NotNull ProcessHandler runTestsProcessHandler,
                                @NotNull Map<String, String> queryParameters,
                                @NotNull VirtualFile testsRoot,
                                @Nullable VirtualFile configFile) {
    try {
      // Replaces any content already in that file.
      FileUtil.writeToFile(myLauncherFile, getLauncherText());
      return true;
    }
    catch (IOException e) {
      // The error goes to the run's error output on its own line, and false reports the failed
      // upload.
      runTestsProcessHandler.notifyTextAvailable(e.getMessage() + "\n", ProcessOutputTypes.STDERR);
      return false;
    }
  }

  @Override
  protected void cleanup(@NotNull Project project, @NotNull PublishConfig config, @NotNull ProcessHandler runTestsProcessHandler) {
    // Null when no directory was chosen, leaving nothing to delete.
    if (myLauncherFile != null) {
      FileUtil.delete(myLauncherFile);
    }
  }
}
