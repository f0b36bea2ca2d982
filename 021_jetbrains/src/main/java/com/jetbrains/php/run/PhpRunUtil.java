/*
 * Static helpers that PHP run configurations use to validate their settings and resolve paths. The
 * check methods throw RuntimeConfigurationError, sometimes with a quick-fix Runnable that opens a
 * settings page, so a configuration's checkConfiguration can call them one after another and stop
 * at the first failure. Path lookups go through the local file system: findFile accepts only
 * non-directories, findDirectory accepts only directories, and the isValid wrappers turn those
 * lookups into booleans. isFilePathEquals normalizes both paths before it compares them.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersConfigurable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRunUtil {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.run.PhpRunUtil");

  private PhpRunUtil() {}

  /**
   * True when the configuration still has the name it would suggest for itself, meaning it has not
   * been renamed; Comparing.equal treats two nulls as equal.
   */
  public static boolean isGeneratedName(@NotNull LocatableConfiguration configuration) {
    return Comparing.equal(configuration.getName(), configuration.suggestedName());
  }

  @NotNull
  public static PhpServer checkServerConfigurationByServerName(@NotNull final Project project, @Nullable String serverName)
    throws RuntimeConfigurationException
  {
    // A null name means no server was chosen, and this is reported before any lookup is made.
    if (serverName == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("RunConfigurationEditor.error.server.is.not.selected"));
    }

    final PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName);
    if (server == null) {
      // The quick fix opens the servers settings page so the user can create or pick the missing
      // server.
      Runnable quickfix = new Runnable() {
        @Override
        public void run() {
          ShowSettingsUtil.getInstance().editConfigurable(project, new PhpServersConfigurable(project));
        }
      };
      throw new RuntimeConfigurationError(
        PhpBundle.message("RunConfigurationEditor.error.server.is.not.exist", serverName), quickfix);
    }

    // A server that is found still validates its own configuration, and that check can throw from
    // here.
    server.checkConfiguration(project);

    return server;
  }

  /**
   * Validates the interpreter by trying to build its command line. The ExecutionException message
   * goes only to the debug log and is replaced by a generic error with a fix that opens the PHP
   * project settings.
   */
  public static void checkPhpInterpreter(@NotNull Project project) throws RuntimeConfigurationError {
    try {
      PhpCommandLineCommand.create(project);
    }
    catch (ExecutionException e) {
      LOG.debug(e.getMessage());

      throw new RuntimeConfigurationError(
        PhpBundle.message("PhpScriptRunConfiguration.error.interpreter.not.installed.fix"), PhpProjectConfigurable.createFix(project)
      );
    }
  }

  /**
   * The listener is attached only if debug logging is on at attach time. The inner check repeats
   * because the log level can change while the process runs.
   */
  public static void attachProcessOutputDebugDumper(@NotNull ProcessHandler processHandler) {
    if (LOG.isDebugEnabled()) {
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void onTextAvailable(ProcessEvent event, Key outputType) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Output: " + event.getText().trim());
          }
        }
      });
    }
  }

  public static void checkCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) throws RuntimeConfigurationError {
    String workingDirectory = commandLineSettings.getWorkingDirectory();
    // An empty working directory is accepted; only a non-empty one must name an existing
    // directory.
    if (StringUtil.isNotEmpty(workingDirectory) && !isValidDirectoryPath(workingDirectory)) {
      throw new RuntimeConfigurationError(PhpBundle.message("working.directory.invalid", workingDirectory));
    }
  }

  @Nullable
  public static PsiFile findPsiFile(@NotNull Project project, @Nullable String filePath, boolean refresh) {
    VirtualFile file = findFile(filePath, refresh);
    return file != null ? PsiManager.getInstance(project).findFile(file) : null;
  }

  @Nullable
  public static PsiFile findPsiFile(@NotNull Project project, @Nullable String filePath) {
    return findPsiFile(project, filePath, false);
  }

  @Nullable
  public static VirtualFile findFile(@Nullable String filePath, boolean refresh) {
    if (StringUtil.isEmptyOrSpaces(filePath)) {
      return null;
    }
    // With refresh set, the file system rereads the disk first, so a file written after the last
    // scan is found. Without it, such a file can look missing.
    VirtualFile file = refresh
                       ? LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)
                       : LocalFileSystem.getInstance().findFileByPath(filePath);
    // Directories are rejected, so callers only ever receive non-directory files.
    if (file != null && !file.isDirectory()) {
      return file;
    }
    return null;
  }

  @Nullable
  public static VirtualFile findFile(@Nullable String filePath) {
    return findFile(filePath, false);
  }

  public static boolean isValidFilePath(@Nullable String filePath, boolean refresh) {
    // True only for a path naming an existing non-directory file; null or blank paths give false.
    return filePath != null && findFile(filePath, refresh) != null;
  }

  public static boolean isValidFilePath(@Nullable String filePath) {
    return isValidFilePath(filePath, false);
  }

  @Nullable
  public static VirtualFile findDirectory(@Nullable String directoryPath) {
    if (StringUtil.isEmptyOrSpaces(directoryPath)) {
      return null;
    }
    // Unlike findFile there is no refresh option, so this lookup relies on the file system's
    // cached state.
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(directoryPath);
    if (file != null && file.isDirectory()) {
      return file;
    }
    return null;
  }

  public static boolean isValidDirectoryPath(@Nullable String directoryPath) {
    return directoryPath != null && findDirectory(directoryPath) != null;
  }

  /**
   * If either path is null the result is false, even when both are null.
   */
  public static boolean isFilePathEquals(@Nullable String filePath1, @Nullable String filePath2) {
    if (filePath1 == null || filePath2 == null) {
      return false;
    }
    return FileUtil.pathsEqual(normalizePath(filePath1), normalizePath(filePath2));
  }

  private static String normalizePath(@NotNull String filePath) {
    return StringUtil.trimEnd(FileUtil.toSystemIndependentName(VirtualFileManager.extractPath(filePath)), "/");
  }
}
