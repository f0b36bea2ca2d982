/*
 * Turns local paths into paths on a remote PHP interpreter's machine. Each path first goes through
 * the local processor, then through the path mappings, and its separators are then chosen to suit
 * the remote system. The same interpreter id, SDK data and mappings given to the constructor also
 * feed the debug strategy and path mapper this class creates.
 */
package com.jetbrains.php.remote;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.remote.RemoteFile;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.config.commandLine.PhpLocalCommandLinePathProcessor;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.remote.debug.PhpRemoteSshDebugStrategy;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteCommandLinePathProcessor extends PhpLocalCommandLinePathProcessor {
  private final String myInterpreterId;
  private final PhpRemoteSdkAdditionalData mySdkAdditionalData;
  private final PathMappingSettings myMappingSettings;

  public PhpRemoteCommandLinePathProcessor(@NotNull String interpreterId,
                                           @NotNull PhpRemoteSdkAdditionalData data,
                                           @NotNull PathMappingSettings mappingSettings) {
    myInterpreterId = interpreterId;
    mySdkAdditionalData = data;
    myMappingSettings = mappingSettings;
  }

  /**
   * The mapping works on the local processor's output, not the raw input. If the mapped path looks
   * like a Windows path, for example "C:/app/index.php", it becomes "C:\app\index.php"; any other
   * path, such as "/var/www/index.php", is given forward slashes.
   */
  @NotNull
  @Override
  public String process(@NotNull String localPath) {
    final String remotePath = myMappingSettings.convertToRemote(super.process(localPath));
    final boolean isWin = RemoteFile.isWindowsPath(remotePath);
    return isWin ? FileUtilRt.toSystemDependentName(remotePath, '\\') : FileUtil.toSystemIndependentName(remotePath);
  }

  /**
   * A path counts as processable only when the local processor accepts it and some mapping can
   * replace its local prefix, so unmapped paths are refused here.
   */
  @Override
  public boolean canProcess(@NotNull String localPath) {
    return super.canProcess(localPath) && myMappingSettings.canReplaceLocal(localPath);
  }

  /**
   * Hands the debug strategy the same mapping list used by process, so debugger paths and
   * command-line paths agree.
   */
  @NotNull
  public PhpDebugStrategy createDebugStrategy(@NotNull Project project) {
    return new PhpRemoteSshDebugStrategy(
      project, myInterpreterId, mySdkAdditionalData, myMappingSettings.getPathMappings()
    );
  }

  @NotNull
  public PhpPathMapper createPathMapper(@NotNull Project project) {
    return PhpPathMapper.create(myMappingSettings.getPathMappings());
  }
}
