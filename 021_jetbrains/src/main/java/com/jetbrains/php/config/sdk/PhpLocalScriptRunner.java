/*
 * Writes a PHP script from a PhpConfigScript into a local folder, runs it with the PHP executable
 * and parses its standard output into a typed result. executeScriptLocally ties the steps
 * together: putFile writes the file inside a write action on the event thread,
 * executeScriptInConsole runs the process, and removeFile deletes the file in a finally block.
 * While the file is being written, putFile adds its path to the project's VCS ignore list and
 * restores the previous list afterwards. File writes and deletes go through the first registered
 * SilentActionRunner extension, or DEFAULT when none is registered.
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
   * Passed to ScriptRunnerUtil as the process timeout by the VirtualFile overload of
   * executeScriptInConsole.
   */
  private static final long EXECUTION_TIMEOUT = 10000;

  public static <T> T executeScriptLocally(final PhpConfigScript<T> script,
                                           final String scriptFileName,
                                           final String targetFolder,
                                           final VirtualFile exePath,
                                           final Project project,
                                           @Nullable final String workingDirectory,
                                           String... parameters)
    throws IOException, PhpConfigScript.ScriptParseException, ExecutionException {
    // Must not run on the dispatch thread, because it blocks on invokeAndWait round trips and on
    // the external process.
    LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread());
    ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
    // The file operations use the indicator's modality, so their invokeAndWait calls can still run
    // while a modal progress dialog is showing.
    final ModalityState modalityState = pi != null ? pi.getModalityState() : ModalityState.defaultModalityState();
    final VirtualFile scriptFile = putFile(script, targetFolder, scriptFileName, modalityState, project);
    try {
      if (pi != null) {
        pi.checkCanceled();
      }
      // The file has to exist before the process starts, so putFile runs first. Parsing may throw
      // ScriptParseException, and the finally block still runs in that case.
      T result = script.parseScriptOutput(executeScriptInConsole(exePath, workingDirectory, scriptFile, parameters));
      if (pi != null) {
        pi.checkCanceled();
      }
      return result;
    }
    finally {
      // Deletion happens on success, on a parse or execution failure, and on cancellation, so a
      // temporary script is not left in the target folder.
      removeFile(project, modalityState, scriptFile);
    }
  }

  @NonNls
  public static String getRandomScriptFileName() {
    // Gives a name such as "<product>-<random uuid>.php". The random part keeps concurrent runs
    // from overwriting each other's script.
    return ApplicationNamesInfo.getInstance().getProductName() + "-" + UUID.randomUUID().toString() + ".php";
  }

  public static String executeScriptInConsole(final VirtualFile exePath,
                                              @Nullable final String workingDirectory,
                                              @Nullable final VirtualFile scriptFile,
                                              String... parameters) throws ExecutionException {
    // Trimming first avoids a doubled separator. For example, "/usr/bin/" becomes "/usr/bin" and
    // then "/usr/bin/" plus PHP_EXECUTABLE.
    String exePathString = StringUtil.trimEnd(exePath.getPresentableUrl(), File.separator) + File.separator + PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    return executeScriptInConsole(exePathString, scriptFile, workingDirectory, EXECUTION_TIMEOUT, parameters);
  }

  public static String executeScriptInConsole(String exePathString,
                                              @Nullable final VirtualFile scriptFile,
                                              @Nullable final String workingDirectory,
                                              long timeout,
                                              @NonNls String... parameters) throws ExecutionException {
    ScriptRunnerUtil.ScriptOutput scriptOutput = ScriptRunnerUtil.executeScriptInConsoleWithFullOutput(
      exePathString, scriptFile, workingDirectory, timeout, ScriptRunnerUtil.STDOUT_OUTPUT_KEY_FILTER, parameters);
    // The output filter keeps only standard output, so stderr text never reaches
    // parseScriptOutput.
    return scriptOutput.getFilteredOutput();
  }

  @NotNull
  public static VirtualFile putFile(final PhpConfigScript script, final String targetFolder, final String fileName, final ModalityState modalityState, @Nullable final Project project) throws IOException {
    // Saved so that the finally block can put back exactly the ignore list that existed before
    // this call.
    IgnoredFileBean[] originalFilesToIgnore = null;
    if (project != null) {
      originalFilesToIgnore = ChangeListManager.getInstance(project).getFilesToIgnore();
      // Keeps VCS from picking up the temporary script while it is being written.
      ChangeListManager.getInstance(project).addFilesToIgnore(
        IgnoredBeanFactory.ignoreFile(targetFolder + File.separator + fileName, project)
      );
    }
    try {
      final Ref<VirtualFile> result = new Ref<VirtualFile>();
      final Ref<IOException> error = new Ref<IOException>();
      // Write actions must run on the event thread. invokeAndWait blocks this caller until the
      // file is written or the write has failed.
      ApplicationManager.getApplication().invokeAndWait(new Runnable() {
        public void run() {
          getRunner().executeWriteActionSilently(project, new Runnable() {
            public void run() {
              try {
                VirtualFile folder = LocalFileSystem.getInstance().findFileByPath(targetFolder);
                // Precondition: the target folder must already exist on the local file system. It
                // is not created here.
                LOG.assertTrue(folder != null && folder.isValid());
                VirtualFile file = folder.findChild(fileName);
                // An existing valid file with the same name is reused and overwritten. Otherwise a
                // new child file is created.
                if (file == null || !file.isValid()) {
                  file = folder.createChildData(PhpLocalScriptRunner.class, fileName);
                }
                PhpDiagnosticScriptNodeSuppressor.suppress(file);
                VfsUtil.saveText(file, script.getScriptText());
                result.set(file);
              }
              catch (IOException e) {
                // An IOException cannot escape the Runnable, so it is stored here and rethrown on
                // the calling thread after invokeAndWait returns.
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
        // Restores the original ignore list whether the write succeeded or threw.
        ChangeListManager.getInstance(project).setFilesToIgnore(originalFilesToIgnore);
      }
    }
  }

  public static void removeFile(@Nullable final Project project, final ModalityState modalityState, @NotNull final VirtualFile file) {
    ApplicationManager.getApplication().invokeAndWait(new Runnable() {
      public void run() {
        getRunner().executeWriteActionSilently(project, new Runnable() {
          public void run() {
            try {
              // A failed delete is only logged, so the cleanup in executeScriptLocally never
              // replaces the result or the original exception.
              file.delete(PhpLocalScriptRunner.class);
            }
            catch (IOException e) {
              LOG.warn(e);
            }
          }
        });
      }
    }, modalityState);
  }

  private static SilentActionRunner getRunner() {
    SilentActionRunner[] runners = SilentActionRunner.EP_NAME.getExtensions();
    // Uses the first registered extension. DEFAULT is used only when no extension is registered.
    return runners.length > 0 ? runners[0] : SilentActionRunner.DEFAULT;
  }
}
