/*
 * Helpers for PHP run consoles and bundled helper scripts. Console output gets three filters: PHP
 * error messages, PHPUnit output and Xdebug call stacks. A helper script comes from the directory
 * named by the php.scripts.path system property when that holds it. Otherwise the script is loaded
 * from the classpath resource /scripts/<name> and written to the system temp directory as "ide-"
 * plus the name. getHelperScriptFilePath predicts that temp path without creating the file.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ResourceUtil;
import com.jetbrains.php.phpunit.PhpUnitExecutionUtil;
import com.jetbrains.php.run.filters.PhpErrorMessageFilter;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public final class PhpExecutionUtil {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.run.PhpExecutionUtil");
  private static final String PROPERTY_PHP_SCRIPTS_PATH = "php.scripts.path";
  private static final String IDE_HELPER_SCRIPT_PREFIX = "ide-";

  private PhpExecutionUtil() {
  }

  /**
   * Each call builds new filters, each with its own path mapper from PhpPathMapper.create.
   */
  public static Filter[] getConsoleMessageFilters(@NotNull Project project) {
    return new Filter[]{
      new PhpErrorMessageFilter(project, PhpPathMapper.create(project)),
      new PhpUnitFilter(project, PhpPathMapper.create(project)),
      new XdebugCallStackFilter(project, PhpPathMapper.create(project))
    };
  }

  public static void addMessageFilters(@NotNull Project project, @NotNull ConsoleView consoleView) {
    Filter[] filters = getConsoleMessageFilters(project);
    for (Filter filter : filters) {
      consoleView.addMessageFilter(filter);
    }
  }

  /**
   * Finds or creates the named file in the temp directory and writes the text into it through the
   * VFS. The write runs as a write action on the dispatch thread. IOException cannot leave the
   * runnable, so it is captured in a Ref and rethrown afterwards as ExecutionException.
   */
  @NotNull
  private static VirtualFile getScriptFile(@NotNull final String scriptFileName, @NotNull final String scriptText) throws ExecutionException {
    final Ref<IOException> error = new Ref<IOException>();
    final Ref<VirtualFile> scriptVirtualFile = new Ref<VirtualFile>();

    Runnable runnable = new Runnable() {
      public void run() {
        // Refresh first so the VFS knows the temp directory even if it has not been seen yet.
        final VirtualFile tempDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.getTempDirectory());
        LOG.assertTrue(tempDir != null);

        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            try {
              // An existing file of this name is reused and its contents are overwritten by
              // saveText.
              final VirtualFile file = tempDir.findOrCreateChildData(PhpExecutionUtil.class, scriptFileName);
              if (file == null) {
                throw new IOException("Can't create file " + scriptFileName);
              }
              VfsUtil.saveText(file, scriptText);
              scriptVirtualFile.set(file);
            } catch (IOException e) {
              error.set(e);
            }
          }
        });
      }
    };

    // Run inline when already on the dispatch thread; otherwise block until it runs there, under
    // the current progress indicator's modality so a modal progress dialog does not hold it back.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      runnable.run();
    } else {
      ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
      ApplicationManager.getApplication().invokeAndWait(runnable, pi != null ? pi.getModalityState() : ModalityState.NON_MODAL);
    }

    if (!error.isNull()) {
      // Only the message of the IOException is kept.
      throw new ExecutionException(error.get().getMessage());
    }

    final VirtualFile file = scriptVirtualFile.get();
    LOG.assertTrue(file != null);
    return file;
  }

  public static String getHelperScriptText(@NotNull String helperScriptName) {
    try {
      // Absolute resource path looked up through PhpUnitExecutionUtil's class; an IOException
      // while reading becomes an unchecked RuntimeException.
      final URL resource = PhpUnitExecutionUtil.class.getResource("/scripts/" + helperScriptName);
      return ResourceUtil.loadText(resource);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  public static VirtualFile getHelperScriptFile(@NotNull String helperScriptName) throws ExecutionException {
    // Override directory: when the property is set, the directory must exist (asserted), but a
    // script missing from it falls through to the bundled copy.
    final String scriptsPath = System.getProperty(PROPERTY_PHP_SCRIPTS_PATH);
    if (scriptsPath != null) {
      final String absoluteScriptsPath = new File(scriptsPath).getAbsolutePath();
      final VirtualFile scriptsDirectory = LocalFileSystem.getInstance().findFileByPath(absoluteScriptsPath);
      LOG.assertTrue(scriptsDirectory != null);

      final VirtualFile helperScript = scriptsDirectory.findChild(helperScriptName);
      if (helperScript != null) {
        return helperScript;
      }
    }

    // For example, "foo.php" is written to the temp directory as "ide-foo.php".
    String helperScriptText = getHelperScriptText(helperScriptName);
    final VirtualFile scriptFile = getScriptFile(getHelperScriptFileName(helperScriptName), helperScriptText);
    return scriptFile;
  }

  @NotNull
  private static String getHelperScriptFileName(@NotNull String helperScriptName) {
    return IDE_HELPER_SCRIPT_PREFIX + helperScriptName;
  }

  @NotNull
  public static String getHelperScriptFilePath(@NotNull String helperScriptName) {
    // Uses the same directory and prefixed name that getScriptFile writes to, so callers can know
    // the path before or without creating the file.
    return FileUtil.getTempDirectory() + File.separator + getHelperScriptFileName(helperScriptName);
  }
}
