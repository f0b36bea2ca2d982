/*
 * Collects static helpers for running PHP from the IDE. They check that the project is trusted,
 * run a command line to completion while capturing its output, attach console filters for PHP
 * errors, PHPUnit, Xdebug call stacks and var_dump output, and materialize bundled helper scripts.
 * Remote interpreters, recognized through RemoteSdkAdditionalData or PhpCommandSettings.isRemote,
 * are delegated to PhpRemoteInterpreterManager, and an ExecutionException is thrown when that
 * manager is unavailable. Local helper scripts are read from a class loader under scripts/ and
 * written, by default with the ide- prefix, into the temp directory through the VFS inside a write
 * action on the event dispatch thread.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.ide.trustedProjects.TrustedProjectsDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.ResourceUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.run.filters.PhpErrorMessageFilter;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.VarDumpFileFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.util.PhpPathUtils;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExecutionUtil {
  private static final Logger LOG = Logger.getInstance(PhpExecutionUtil.class);

  /**
   * Prepended by getHelperScriptFileName when prefixing is requested, so "run.php" becomes
   * "ide-run.php".
   */
  public static final String IDE_HELPER_SCRIPT_PREFIX = "ide-";

  private PhpExecutionUtil() {
  }

  /**
   * Returns true at once for a trusted project; otherwise shows the untrusted-project dialog and
   * returns whether the user chose to trust it.
   */
  public static boolean confirmPhpExecutionInTrustedProject(@NotNull Project project) {
    if (TrustedProjects.isProjectTrusted(project)) {
      return true;
    }
    else {
      return TrustedProjectsDialog.confirmLoadingUntrustedProject(
        project,
        IdeBundle.message("untrusted.project.general.dialog.title"),
        PhpBundle.message("untrusted.php.execution.dialog.text"),
        IdeBundle.message("untrusted.project.dialog.trust.button"),
        IdeBundle.message("untrusted.project.dialog.distrust.button"));
    }
  }

  // Form with the remote flag the test-framework version detector passes; the SDK data already tells remote runs apart.
  public static @NotNull ProcessOutput getProcessOutput(@NotNull Project project, @Nullable PhpSdkAdditionalData additionalData,
                                                        @NotNull GeneralCommandLine commandLine, @NotNull String title,
                                                        @Nullable JComponent parent, int timeout, boolean isRemote)
    throws ExecutionException {
    return getProcessOutput(project, additionalData, commandLine, title, parent, timeout);
  }

  /**
   * Runs commandLine to completion and returns its captured output, refusing outright in an
   * untrusted project.
   */
  public static @NotNull ProcessOutput getProcessOutput(final @NotNull Project project,
                                                        final @Nullable PhpSdkAdditionalData additionalData,
                                                        final @NotNull GeneralCommandLine commandLine,
                                                        final @NlsContexts.ProgressTitle @NotNull String title,
                                                        final @Nullable JComponent parent, final int timeout)
    throws ExecutionException {

    if (!TrustedProjects.isProjectTrusted(project)) {
      throw new ExecutionException(PhpBundle.message("dialog.message.execution.php.interpreter.in.untrusted.project.prohibited"));
    }

    // Remote SDK data is handled entirely by the remote manager; its InterruptedException is
    // wrapped so callers only deal with ExecutionException.
    if (additionalData instanceof RemoteSdkAdditionalData) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        try {
          return manager.getProcessOutput(project, additionalData, commandLine, title, parent);
        }
        catch (InterruptedException e) {
          throw new ExecutionException(e);
        }
      } else {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }
    }

    // The process runs in a lambda on a progress thread, so its result and failure are passed back
    // out through these Refs.
    final Ref<ExecutionException> exception = new Ref<>(null);
    final Ref<ProcessOutput> outputRef = new Ref<>(null);

    // Blocks the caller behind a modal progress dialog titled title, which the true argument makes
    // cancellable.
    ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      try {
        CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
        ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
        // With an indicator the run follows it and can be cancelled through it; timeout applies
        // only when no indicator is present.
        if (progressIndicator != null) {
          outputRef.set(processHandler.runProcessWithProgressIndicator(progressIndicator));
        } else {
          outputRef.set(processHandler.runProcess(timeout));
        }
      }
      catch (final ExecutionException e) {
        exception.set(e);
        outputRef.set(null);
      }
    }, title, true, project, parent);

    // A failure captured inside the lambda is rethrown here on the calling thread.
    if (!exception.isNull()) {
      throw exception.get();
    }

    // An empty output Ref with no stored exception is reported as a cancelled execution.
    if (outputRef.isNull()) {
      throw new ExecutionException(PhpBundle.message("php.execution.was.canceled"));
    }

    return outputRef.get();
  }

  /**
   * Returns a new array on each call, always in the same order: PHP errors, PHPUnit, Xdebug call
   * stacks, var_dump file references, all sharing the same pathMapper.
   */
  public static Filter[] getConsoleMessageFilters(final @NotNull Project project, final @NotNull PhpPathMapper pathMapper) {
    return new Filter[]{
      new PhpErrorMessageFilter(project, pathMapper),
      new PhpUnitFilter(project, pathMapper),
      new XdebugCallStackFilter(project, pathMapper),
      new VarDumpFileFilter(project, pathMapper)
    };
  }

  public static void addMessageFilters(final @NotNull Project project,
                                       final @NotNull ConsoleView consoleView,
                                       final @NotNull PhpPathMapper pathMapper) {
    final Filter[] consoleMessageFilters = getConsoleMessageFilters(project, pathMapper);
    // Filters are added in the order getConsoleMessageFilters returns them.
    for (Filter consoleMessageFilter : consoleMessageFilters) {
      consoleView.addMessageFilter(consoleMessageFilter);
    }
  }

  /**
   * For a remote command, returns the string the helpers manager gives for the script; otherwise
   * copies the bundled resource into the temp directory under the ide- name and returns that
   * file's path.
   */
  public static String loadHelperScriptAndGetText(final @NotNull Project project,
                                                  final @NotNull String scriptName,
                                                  @Nullable("null for local consoles") final PhpCommandSettings phpCommandSettings,
                                                  final @NotNull Class<?> resourceHolder) throws ExecutionException {
    // Null settings mean a local console, so only non-null remote settings take the remote branch.
    if (phpCommandSettings != null && phpCommandSettings.isRemote()) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        try {
          //noinspection ConstantConditions
          final PhpSdkAdditionalData additionalData = phpCommandSettings.getAdditionalData();
          // A remote command is expected to carry SDK data, since the helpers manager is chosen
          // from it.
          assert additionalData != null;
          return PhpSdkHelpersManager.getHelpersManager(additionalData)
            .getHelperScript(project, scriptName, null, resourceHolder);
        }
        catch (InterruptedException e) {
          throw new ExecutionException(e);
        }
      } else {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }
    }

    try {
      // The resource is looked up under scripts/ through resourceHolder's class loader, so each
      // caller supplies the loader that bundles its script.
      final InputStream helperScriptInputStream = resourceHolder.getClassLoader()
        .getResourceAsStream("scripts/" + scriptName);
      String content = ResourceUtil.loadText(helperScriptInputStream);
      final VirtualFile file = PhpExecutionUtil.getScriptFile(getHelperScriptFileName(scriptName), content);
      return file.getPath();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes scriptText into a file named scriptFileName directly in the system temp directory,
   * reusing and overwriting an existing file of that name, and returns it.
   */
  public static @NotNull VirtualFile getScriptFile(final @NotNull String scriptFileName, final @NotNull String scriptText) throws ExecutionException {
    final Ref<IOException> error = new Ref<>();
    final Ref<VirtualFile> scriptVirtualFile = new Ref<>();

    // VFS changes need a write action, and invokeAndWait runs it on the event dispatch thread
    // while the caller waits, so the Refs are filled before they are read.
    final Runnable runnable = () -> ApplicationManager.getApplication().runWriteAction(() -> {
      // Refreshing makes the VFS pick up the temp directory even if it was not loaded yet.
      final VirtualFile tempDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.getTempDirectory());
      LOG.assertTrue(tempDir != null);
      try {
        final VirtualFile file = tempDir.findOrCreateChildData(PhpExecutionUtil.class, scriptFileName);
        if (file == null) {
          throw new IOException("Can't create file " + scriptFileName);
        }
        VfsUtil.saveText(file, scriptText);
        scriptVirtualFile.set(file);
      }
      catch (IOException e) {
        // The IOException is stored and rethrown below as an ExecutionException carrying only its
        // message.
        error.set(e);
      }
    });
    ApplicationManager.getApplication().invokeAndWait(runnable);
    if (!error.isNull()) {
      throw new ExecutionException(error.get().getMessage());
    }
    final VirtualFile file = scriptVirtualFile.get();
    LOG.assertTrue(file != null);
    return file;
  }

  public static String getHelperScriptText(final @NotNull String helperScriptName, final @NotNull Class<?> resourceHolder) {
    try {
      // requireNonNull turns a missing resource into a NullPointerException before loadText is
      // reached.
      return ResourceUtil.loadText(Objects.requireNonNull(resourceHolder.getClassLoader()
                                                            .getResourceAsStream("scripts/" + helperScriptName)));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static @NotNull VirtualFile getHelperScriptFile(final @NotNull String helperScriptName) throws ExecutionException {
    // Defaults to the ide- prefix and this class's own loader for the bundled script.
    return getHelperScriptFile(helperScriptName, true, PhpExecutionUtil.class);
  }

  public static @NotNull VirtualFile getHelperScriptFile(final @NotNull String helperScriptName, boolean isNameWithPrefix,
                                                         final @NotNull Class<?> resourceHolder) throws ExecutionException {
    // When the php.scripts.path system property is set and parses, a script of the bare name in
    // that directory takes precedence over the bundled one and no prefix is applied.
    final String helperScriptPathFromProperties = System.getProperty("php.scripts.path");
    if (helperScriptPathFromProperties != null) {
      final Path path = PhpPathUtils.tryParsePath(helperScriptPathFromProperties);
      if (path != null) {
        final String absolutePath = path.toAbsolutePath().toString();
        final VirtualFile scriptDir = LocalFileSystem.getInstance().findFileByPath(absolutePath);
        LOG.assertTrue(scriptDir != null);
        final VirtualFile child = scriptDir.findChild(helperScriptName);
        // A script absent from that directory falls back to writing the bundled copy.
        if (child != null) {
          return child;
        }
      }
    }

    final String helperScriptText = getHelperScriptText(helperScriptName, resourceHolder);

    return PhpExecutionUtil.getScriptFile(getHelperScriptFileName(helperScriptName, isNameWithPrefix), helperScriptText);
  }

  /**
   * The path of the helper script that the command runs: for a remote interpreter, the script
   * provided through the interpreter's helpers manager; otherwise the bundled script written out to a local file.
   */
  public static @NotNull String getHelperScriptFile(@NotNull Project project, @NotNull String helperScriptName,
                                                    @NotNull PhpCommandSettings command,
                                                    @NotNull Class<?> resourceHolder) throws ExecutionException {
    // Remote commands skip both the php.scripts.path override and the temp-file copy.
    if (command.isRemote()) {
      return loadHelperScriptAndGetText(project, helperScriptName, command, resourceHolder);
    }
    return getHelperScriptFile(helperScriptName, true, resourceHolder).getPath();
  }

  @Contract(pure = true)
  public static @NotNull String getHelperScriptFileName(final @NotNull String helperScriptName) {
    return getHelperScriptFileName(helperScriptName, true);
  }

  @Contract(pure = true)
  public static @NotNull String getHelperScriptFileName(final @NotNull String helperScriptName,
                                                        final boolean isHelperScriptPrefixAdded) {
    // With the flag, "run.php" becomes "ide-run.php"; without it, the name is returned unchanged.
    return (isHelperScriptPrefixAdded ? IDE_HELPER_SCRIPT_PREFIX : "") + helperScriptName;
  }

  @Contract(pure = true)
  public static @NotNull String getHelperScriptFilePath(final @NotNull String helperScriptName) {
    // Only computes the location, without creating or checking the file; it matches where
    // getScriptFile writes, since both use FileUtil.getTempDirectory and the prefixed name.
    return FileUtil.getTempDirectory() + File.separator + getHelperScriptFileName(helperScriptName);
  }

}
