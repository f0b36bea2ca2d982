/*
 * Static helpers that run configurations use to validate their settings and to resolve paths. The
 * check methods throw RuntimeConfigurationError with a message and, where the problem lies in
 * project settings, a quick fix that opens the servers or PHP project settings page. The path
 * helpers look paths up in the local file system, optionally refreshing it first, and tell files
 * from directories; null, empty or blank paths resolve to null. A debug listener can echo process
 * output to the log.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.lang.LanguageUtil;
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
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersConfigurable;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

public final class PhpRunUtil {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.run.PhpRunUtil");

  private PhpRunUtil() {
    // util class
  }

  /**
   * True while the configuration still carries its suggested name, that is, the user has not
   * renamed it.
   */
  public static boolean isGeneratedName(@NotNull LocatableConfiguration configuration) {
    return Comparing.equal(configuration.getName(), configuration.suggestedName());
  }

  @NotNull
  public static PhpServer checkServerConfigurationByServerName(@NotNull Project project, @Nullable String serverName) throws RuntimeConfigurationException {
    // A missing name is reported without a quick fix; an unknown name gets one that opens the
    // servers settings.
    if (serverName == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("RunConfigurationEditor.error.server.is.not.selected"));
    }
    PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName);
    if (server == null) {
      Runnable quickfix = () -> ShowSettingsUtil.getInstance().editConfigurable(project, new PhpServersConfigurable(project));
      throw new RuntimeConfigurationError(PhpBundle.message("RunConfigurationEditor.error.server.is.not.exist", serverName), quickfix);
    }
    // A server that is found must still pass its own check, which may throw as well.
    server.checkConfiguration(project);
    return server;
  }

  public static void checkPhpInterpreter(@NotNull Project project) throws RuntimeConfigurationError {
    try {
      // Creating the command only probes whether the project interpreter is usable; the result is
      // discarded, the underlying message goes only to the debug log, and the user sees a generic
      // error with a fix.
      PhpCommandLineCommand.create(project);
    }
    catch (ExecutionException e) {
      LOG.debug(e.getMessage());

      throw new RuntimeConfigurationError(
        PhpBundle.message("PhpScriptRunConfiguration.error.interpreter.not.installed.fix"), PhpProjectConfigurable.createFix(project)
      );
    }
  }

  public static void checkCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) throws RuntimeConfigurationError {
    String workingDirectory = commandLineSettings.getWorkingDirectory();
    // A null or empty working directory passes; only a non-empty path that is not an existing
    // directory fails.
    if (StringUtil.isNotEmpty(workingDirectory) && !isValidDirectoryPath(workingDirectory)) {
      throw new RuntimeConfigurationError(PhpBundle.message("working.directory.invalid", workingDirectory));
    }
  }

  /**
   * As checkCommandLineSettings(project, settings) for a run with its own interpreter: a named
   * interpreter must exist; no name means the project's interpreter, checked as there.
   */
  public static void checkCommandLineSettings(@NotNull Project project, @NotNull PhpCommandLineSettings commandLineSettings,
                                              @Nullable String interpreterName) throws RuntimeConfigurationError {
    // With no name, the full project check runs, including project interpreter validation; with a
    // name, only the working directory and the existence of that named interpreter are checked.
    if (interpreterName == null) {
      checkCommandLineSettings(project, commandLineSettings);
      return;
    }
    checkCommandLineSettings(commandLineSettings);
    // The interpreter is looked up by name only; its own settings are not validated here.
    if (PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName) == null) {
      throw new RuntimeConfigurationError(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }
  }

  public static void checkCommandLineSettings(@NotNull Project project, @NotNull PhpCommandLineSettings commandLineSettings)
    throws RuntimeConfigurationError {

    String workingDirectory = commandLineSettings.getWorkingDirectory();
    if (StringUtil.isNotEmpty(workingDirectory) && !isValidDirectoryPath(workingDirectory)) {
      throw new RuntimeConfigurationError(PhpBundle.message("working.directory.invalid", workingDirectory));
    }
    // validate yields an error text, or null or empty when the project is fine; a non-empty text
    // gets the bundle hint about the fix appended after a space.
    String error = PhpCommandSettingsBuilder.validate(project);
    if (StringUtil.isNotEmpty(error)) {
      LOG.debug(error);
      error += " " + PhpBundle.message("validation.press.fix.to.edit.project.configuration");
      throw new RuntimeConfigurationError(error, PhpProjectConfigurable.createFix(project));
    }
  }

  public static void attachProcessOutputDebugDumper(@NotNull ProcessHandler processHandler) {
    // The listener is added only if debug logging is on when the handler is attached; the inner
    // check skips logging if it is turned off later.
    if (LOG.isDebugEnabled()) {
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
          if (LOG.isDebugEnabled()) {
            // Each output chunk is trimmed, so its leading and trailing whitespace and line breaks
            // are dropped.
            LOG.debug("Output: " + event.getText().trim());
          }
        }
      });
    }
  }

  @Nullable
  public static PsiFile findPsiFile(@NotNull Project project, @Nullable String path, boolean refresh) {
    // Directories never yield a PSI file, because findFile returns null for them.
    VirtualFile file = findFile(path, refresh);
    if (file != null) {
      return PsiManager.getInstance(project).findFile(file);
    }
    return null;
  }

  @Nullable
  public static PsiFile findPsiFile(@NotNull Project project, @Nullable String path) {
    return findPsiFile(project, path, false);
  }

  @Nullable
  public static VirtualFile findFile(@Nullable String path, boolean refresh) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }
    // With refresh, the virtual file system is synced with the disk first, so files created
    // outside the IDE are found; without it the lookup uses the cached state.
    VirtualFile file = refresh ? LocalFileSystem.getInstance().refreshAndFindFileByPath(path): LocalFileSystem.getInstance().findFileByPath(path);
    // An existing directory counts as not found.
    return file != null && !file.isDirectory() ? file: null;
  }

  @Nullable
  public static VirtualFile findFile(@Nullable String path) {
    return findFile(path, false);
  }

  /**
   * Finds either a file or a directory with the given path
   *
   * @param path    the path to check
   * @param refresh whether to refresh the local file system before the lookup
   * @return a file or a directory with the given path or null if not found
   */
  public static VirtualFile findFileOrDirectory(@Nullable String path, boolean refresh) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }
    return refresh ? LocalFileSystem.getInstance().refreshAndFindFileByPath(path) : LocalFileSystem.getInstance().findFileByPath(path);
  }

  public static boolean isValidFilePath(@Nullable String path, boolean refresh) {
    return path != null && findFile(path, refresh) != null;
  }

  public static boolean isValidFilePath(@Nullable String path) {
    return isValidFilePath(path, false);
  }

  public static boolean isValidFileOrDirectoryPath(@Nullable String path) {
    return path != null && findFileOrDirectory(path, false) != null;
  }

  @Nullable
  public static VirtualFile findDirectory(@Nullable String path) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }
    // There is no refresh here, so a directory created on disk since the last sync may not be
    // found.
    VirtualFile dir = LocalFileSystem.getInstance().findFileByPath(path);
    return dir != null && dir.isDirectory() ? dir: null;
  }

  public static boolean isValidDirectoryPath(@Nullable String path) {
    return path != null && findDirectory(path) != null;
  }

  public static boolean isFilePathEquals(@Nullable String filePath1, @Nullable String filePath2) {
    if (filePath1 == null || filePath2 == null) {
      return false;
    }
    filePath1 = normalizePath(filePath1);
    filePath2 = normalizePath(filePath2);
    return FileUtil.pathsEqual(filePath1, filePath2);
  }

  private static String normalizePath(@NotNull String filePath) {
    return StringUtil.trimEnd(FileUtil.toSystemIndependentName(VirtualFileManager.extractPath(filePath)), "/");
  }

  public static boolean isPhpScratch(@NotNull Project project, @NotNull VirtualFile file) {
    // Both conditions must hold, so a scratch file in another language, or a PHP file outside
    // scratches, is rejected.
    return ScratchUtil.isScratch(file) && LanguageUtil.getLanguageForPsi(project, file) == PhpLanguage.INSTANCE;
  }
}
