/*
 * Writes a generated PHP script into a local folder, runs it with the PHP executable in a console,
 * parses its standard output and deletes the file again. executeScriptLocally drives that
 * sequence: putFile creates or overwrites the file inside a write action on the dispatch thread,
 * executeScriptInConsole runs it with a timeout and keeps only stdout, and removeFile deletes it
 * in a finally block. While the file is being written, the project's ignored-files list
 * temporarily includes its path. Callers must be off the dispatch thread, because the file steps
 * block on invokeAndWait.
 */
package com.jetbrains.php.config.sdk;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.IgnoredBeanFactory;
import com.intellij.openapi.vcs.changes.IgnoredFileBean;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalScriptRunner {
  private static final Logger LOG = Logger.getInstance(PhpLocalScriptRunner.class.getName());

  /**
   * Passed as the run timeout by the VirtualFile overload of executeScriptInConsole; the value
   * matches the ten seconds noted.
   */
  private static final long EXECUTION_TIMEOUT = 10000; // 10 sec

  public static <T> T executeScriptLocally(final PhpConfigScript<T> script,
                                           final String scriptFileName,
                                           final String targetFolder,
                                           final VirtualFile exePath,
                                           final Project project,
                                           @Nullable final String workingDirectory, final String... parameters)
    throws IOException, PhpConfigScript.ScriptParseException, ExecutionException {
    // The file steps are posted to the dispatch thread with invokeAndWait and this thread waits
    // for them, so this method itself must run on a background thread.
    LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread());
    final ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
    // Taking the modality from the running progress indicator lets the posted write actions run
    // while a modal progress dialog is open; without an indicator the default modality is used.
    final ModalityState modalityState = pi != null ? pi.getModalityState() : ModalityState.defaultModalityState();
    final VirtualFile scriptFile = putFile(script, targetFolder, scriptFileName, modalityState, project);
    try {
      if (pi != null) {
        // Cancellation is checked before the process starts and again after parsing; a
        // cancellation exception still reaches the finally block, so the file is deleted.
        pi.checkCanceled();
      }
      final T result = script.parseScriptOutput(executeScriptInConsole(exePath, workingDirectory, scriptFile, parameters));
      if (pi != null) {
        pi.checkCanceled();
      }
      return result;
    }
    finally {
      // Runs on success and on any exception from running or parsing, so the temporary script
      // never outlives the call.
      removeFile(project, modalityState, scriptFile);
    }
  }

  @NonNls
  public static String getRandomScriptFileName() {
    // Product name plus a random UUID keeps names distinct, so concurrent runs writing into the
    // same folder do not overwrite each other's script.
    return ApplicationNamesInfo.getInstance().getProductName() + "-" + UUID.randomUUID().toString() + ".php";
  }

  public static String executeScriptInConsole(final VirtualFile exePath,
                                              @Nullable final String workingDirectory,
                                              @Nullable final VirtualFile scriptFile,
                                              final String... parameters)
    throws ExecutionException {
    // Trimming a trailing separator first means "dir/" and "dir" both give "dir" + separator +
    // executable name, never a doubled separator.
    final String exePathString =
        StringUtil.trimEnd(exePath.getPresentableUrl(), File.separator) +
        File.separator + PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    return executeScriptInConsole(exePathString, scriptFile, workingDirectory, EXECUTION_TIMEOUT, parameters);
  }

  public static String executeScriptInConsole(final String exePathString,
                                               @Nullable final VirtualFile scriptFile,
                                               @Nullable final String workingDirectory,
                                               final long timeout,
                                               @NonNls final String...parameters)
    throws ExecutionException {
    ScriptRunnerUtil.ScriptOutput scriptOutput =
      ScriptRunnerUtil.executeScriptInConsoleWithFullOutput(exePathString, scriptFile, workingDirectory, timeout,
                                                                ScriptRunnerUtil.STDOUT_OUTPUT_KEY_FILTER,
                                                                parameters);
    // Only lines matching the stdout key filter are returned; stderr output is dropped before
    // parsing.
    return scriptOutput.getFilteredOutput();
  }

  @NotNull
  public static VirtualFile putFile(final PhpConfigScript script,
                            final String targetFolder,
                            final String fileName,
                            final ModalityState modalityState,
                            @Nullable final Project project) throws IOException {
    // Snapshot of the ignore list, restored in the finally block so the added entry lasts only
    // while the file is written.
    IgnoredFileBean[] originalFilesToIgnore = null;
    if (project != null) {
      originalFilesToIgnore = ChangeListManager.getInstance(project).getFilesToIgnore();
      ChangeListManager.getInstance(project).addFilesToIgnore(
        IgnoredBeanFactory.ignoreFile(targetFolder + File.separator + fileName, project)
      );
    }
    try {
      final Ref<VirtualFile> result = new Ref<VirtualFile>();
      final Ref<IOException> error = new Ref<IOException>();
      // The write action must run on the dispatch thread; an IOException cannot leave the
      // Runnable, so it is stored in a Ref and rethrown here on the calling thread.
      ApplicationManager.getApplication().invokeAndWait(new Runnable() {
        public void run() {
          PhpLocalScriptRunner.getRunner().executeWriteActionSilently(project, new Runnable() {
            public void run() {
              try {
                final VirtualFile folder = LocalFileSystem.getInstance().findFileByPath(targetFolder);
                // The target folder must already exist in the local file system; it is not created
                // here.
                LOG.assertTrue(folder != null && folder.isValid());
                VirtualFile file = folder.findChild(fileName);
                // An existing valid file with the same name is reused, so its content is
                // overwritten rather than a second file being made.
                if (file == null || !file.isValid()) file = folder.createChildData(PhpLocalScriptRunner.class, fileName);
                PhpDiagnosticScriptNodeSuppressor.suppress(file);
                VfsUtil.saveText(file, script.getScriptText());
                result.set(file);
              }
              catch (IOException e) {
                error.set(e);
              }
            }
          });
        }
      }, modalityState);
      if (!error.isNull()) {
        throw error.get();
      }
      return result.get();
    }
    finally {
      if (project != null) {
        // Restores the snapshot even when writing failed; removeFile later deletes the file
        // without re-adding the ignore entry.
        ChangeListManager.getInstance(project).setFilesToIgnore(originalFilesToIgnore);
      }
    }
  }

  public static void removeFile(@Nullable final Project project, final ModalityState modalityState, @NotNull final VirtualFile file) {
    ApplicationManager.getApplication().invokeAndWait(new Runnable() {
      public void run() {
        PhpLocalScriptRunner.getRunner().executeWriteActionSilently(project, new Runnable() {
          public void run() {
            try {
              file.delete(PhpLocalScriptRunner.class);
            }
            catch (IOException e) {
              // A failed delete is only logged, so it cannot hide the result or the exception of
              // executeScriptLocally, whose finally block calls this.
              LOG.warn(e);
            }
          }
        });
      }
    }, modalityState);
  }

  private static SilentActionRunner getRunner() {
    // The first registered extension wins; with none registered the built-in default runner is
    // used.
    final SilentActionRunner[] runners = SilentActionRunner.EP_NAME.getExtensions();
    return runners.length > 0 ? runners[0] : SilentActionRunner.DEFAULT;
  }
}
