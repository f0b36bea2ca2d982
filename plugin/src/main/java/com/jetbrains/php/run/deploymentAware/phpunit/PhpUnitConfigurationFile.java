package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The PHPUnit XML configuration file of a run on a deployment server: the run's own alternative
 * file (a local path), else the file of the server's PHPUnit settings (a path on the server).
 */
public final class PhpUnitConfigurationFile {
  private final String myPath;
  private final boolean myRemote;

  private PhpUnitConfigurationFile(@NotNull String path, boolean remote) {
    myPath = path;
    myRemote = remote;
  }

  /**
   * Null when the run names no alternative file and the server's PHPUnit settings use none.
   */
  @Nullable
  public static PhpUnitConfigurationFile findByRunConfiguration(@NotNull Project project,
                                                                @NotNull PhpUnitRemoteRunConfiguration.Settings settings) {
    if (settings.isUseAlternativeConfigurationFile()) {
      return new PhpUnitConfigurationFile(StringUtil.notNullize(settings.getConfigFileName()), false);
    }
    // Per-server PHPUnit settings go by the name "Server: " and the server name.
    String settingsName = "Server: " + StringUtil.notNullize(settings.getServerName());
    PhpUnitSettings phpUnitSettings = PhpUnitSettingsManager.getInstance(project).getSettingsByName(settingsName);
    if (phpUnitSettings != null && phpUnitSettings.isUseConfigurationFile() &&
        StringUtil.isNotEmpty(phpUnitSettings.getConfigurationFilePath())) {
      return new PhpUnitConfigurationFile(phpUnitSettings.getConfigurationFilePath(), true);
    }
    return null;
  }

  @NotNull
  public String getPath() {
    return myPath;
  }

  /**
   * Whether the path is one on the server, which has no local file.
   */
  public boolean isRemote() {
    return myRemote;
  }

  /**
   * The local file; null for a path on the server or a local file that does not exist.
   */
  @Nullable
  public VirtualFile getFile(boolean refresh) {
    if (myRemote || myPath.isEmpty()) {
      return null;
    }
    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    return refresh ? fileSystem.refreshAndFindFileByPath(myPath) : fileSystem.findFileByPath(myPath);
  }

  /**
   * Empty when the file can be used; else the message saying what is wrong with it.
   */
  @NotNull
  public String validate() {
    if (myPath.isEmpty()) {
      return PhpBundle.message("php.xml.file.path.empty");
    }
    if (!myRemote && getFile(true) == null) {
      return PhpBundle.message("configuration.file.not.found", myPath);
    }
    return "";
  }
}
