/*
 * Points a remote SSH run's coverage report at a file in the interpreter's helpers directory, then
 * downloads that file back to the local path the IDE expects. processCoverageFile records both
 * paths in the two fields and copyFromRemote reads them, so it has to be called first; otherwise
 * copyFromRemote logs a warning and copies nothing.
 */
package com.jetbrains.php.remote.phpunit.coverage;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.remote.PhpRemoteTransfer;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpSshCoverageResultManager extends PhpRemoteCoverageResultManager {
  private static final Logger LOG = Logger.getInstance(PhpSshCoverageResultManager.class);

  private String myLocalCoverage;
  private String myTargetCoverage;

  public PhpSshCoverageResultManager(@NotNull PhpRemoteSdkAdditionalData sdkData) {
    super(sdkData);
  }

  @NotNull
  @Override
  public String processCoverageFile(@NotNull String localPath) {
    myLocalCoverage = localPath;
    // Only the file name of the local path is kept: for a local path ending in report.xml and
    // helpers path /opt/helpers, the target is /opt/helpers/report.xml, and the local directory
    // never appears on the remote side.
    myTargetCoverage = mySdkData.getHelpersPath() + "/" + FileUtil.sanitizeFileName(PathUtil.getFileName(localPath));
    return myTargetCoverage;
  }

  @Override
  protected void copyFromRemote(@NotNull Project project) {
    // Either path still being null or empty means processCoverageFile was not called on this
    // instance.
    if (StringUtil.isEmpty(myTargetCoverage) || StringUtil.isEmpty(myLocalCoverage)) {
      LOG.warn("Can not find target coverage report file: [" + myLocalCoverage + ", " + myTargetCoverage + "]");
      return;
    }

    // The mapping pairs the local file with the remote one; downloadFromRemote copies the remote
    // file onto the local path.
    final List<PathMappingSettings.PathMapping> filesToTransfer =
      ContainerUtil.newSmartList(new PathMappingSettings.PathMapping(myLocalCoverage, myTargetCoverage));
    try {
      final PhpRemoteTransfer transfer = new PhpRemoteTransfer(project, null, mySdkData.getRemoteSdkCredentials(project, false));
      transfer.downloadFromRemote(filesToTransfer);
    }
    catch (ExecutionException | InterruptedException e) {
      // Credential or transfer failures and interruption are rethrown unchecked rather than
      // logged, so a missing report stops the caller.
      throw new RuntimeException(e);
    }
  }
}
