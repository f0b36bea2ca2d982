/*
 * Runs a PhpConfigScript with a local PHP interpreter and returns its parsed result.
 * executeScriptLocally writes the script text into a target folder through putFile, runs the
 * interpreter on it through executeScriptInConsole, parses stdout, and deletes the file in a
 * finally block through removeFile. File creation and deletion run as write actions on the event
 * dispatch thread through invokeAndWait, so the whole flow must start on a background thread.
 * While putFile writes, the script path is temporarily added to the project's ignored files.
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
   * Timeout passed to ScriptRunnerUtil when executeScriptInConsole is called with an interpreter
   * directory.
   */
  private static final long EXECUTION_TIMEOUT = 10000;

  public static <T> T executeScriptLocally(PhpConfigScript<T> script,
                                           String scriptFileName,
                                           String targetFolder,
                                           VirtualFile exePath,
                                           Project project,
                                           @Nullable String workingDirectory, String... parameters) throws IOException, PhpConfigScript.ScriptParseException, ExecutionException {
    // putFile and removeFile block on invokeAndWait to the dispatch thread, which would deadlock
    // if called from that thread itself.
    LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread());
    final ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
    // The running progress's modality is reused so the queued file operations can run while its
    // progress dialog is shown. Without an indicator, the default modality applies.
    final ModalityState modalityState = pi != null ? pi.getModalityState() : ModalityState.defaultModalityState();
    final VirtualFile scriptFile = putFile(script, targetFolder, scriptFileName, modalityState, project);
    try {
      //do not run config script for stopped process
      if (pi != null) {
        // Checks before and after the run let a cancelled task stop. The finally block still
        // deletes the file when cancellation or parsing throws.
        pi.checkCanceled();
      }
      final T result = script.parseScriptOutput(executeScriptInConsole(exePath, workingDirectory, scriptFile, parameters));
      if (pi != null) {
        pi.checkCanceled();
      }
      return result;
    }
    finally {
      removeFile(project, modalityState, scriptFile);
    }

  }

  @NonNls
  public static String getRandomScriptFileName() {
    // A UUID in the name keeps concurrent runs from overwriting each other's script file, giving
    // names like "<product>-<uuid>.php".
    return ApplicationNamesInfo.getInstance().getProductName() + "-" + UUID.randomUUID().toString() + ".php";
  }

  public static String executeScriptInConsole(final VirtualFile exePath,
                                              @Nullable final String workingDirectory,
                                              @Nullable final VirtualFile scriptFile, String... parameters) throws ExecutionException {
    // The trailing separator is trimmed before one is appended, so "/usr/bin/" and "/usr/bin" both
    // give "/usr/bin/" followed by the executable name.
    final String exePathString = StringUtil.trimEnd(exePath.getPresentableUrl(), File.separator) + File.separator +
                                 PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    return executeScriptInConsole(exePathString, scriptFile, workingDirectory, EXECUTION_TIMEOUT, parameters);
  }

  public static String executeScriptInConsole(final String exePathString,
                                              @Nullable final VirtualFile scriptFile,
                                              @Nullable final String workingDirectory,
                                              final long timeout, @NonNls String... parameters) throws ExecutionException {
    // The key filter keeps only stdout, so whatever the interpreter writes to stderr never reaches
    // the parser.
    final ScriptRunnerUtil.ScriptOutput scriptOutput = ScriptRunnerUtil
      .executeScriptInConsoleWithFullOutput(exePathString, scriptFile, workingDirectory, timeout,
                                            ScriptRunnerUtil.STDOUT_OUTPUT_KEY_FILTER, parameters);
    return scriptOutput.getFilteredOutput();
  }

  @NotNull
  public static VirtualFile putFile(final PhpConfigScript script,
                                    final String targetFolder,
                                    final String fileName,
                                    final ModalityState modalityState, @Nullable final Project project) throws IOException {
    IgnoredFileBean[] originalFilesToIgnore = null;
    if (project != null) {
      // The current ignore list is saved so the finally block can restore it after the temporary
      // entry for the script file is added.
      originalFilesToIgnore = ChangeListManager.getInstance(project).getFilesToIgnore();
      ChangeListManager.getInstance(project)
        .addFilesToIgnore(new IgnoredFileBean[]{IgnoredBeanFactory.ignoreFile(targetFolder + File.separator + fileName, project)});
    }
    try {
      final Ref<VirtualFile> result = new Ref<VirtualFile>();
      // The write runs in a Runnable on the dispatch thread and cannot throw a checked exception,
      // so an IOException is stored here and rethrown on the calling thread.
      final Ref<IOException> error = new Ref<IOException>();
      ApplicationManager.getApplication().invokeAndWait(new Runnable() {
        @Override
        public void run() {
          PhpLocalScriptRunner.getRunner().executeWriteActionSilently(project, new Runnable() {
            @Override
            public void run() {
              try {
                final VirtualFile folder = LocalFileSystem.getInstance().findFileByPath(targetFolder);
                // The target folder must already exist in the local file system; it is not created
                // here.
                LOG.assertTrue(folder != null && folder.isValid());
                VirtualFile file = folder.findChild(fileName);
                // An existing valid file with that name is reused, and its content is overwritten
                // by saveText.
                if (file == null || !file.isValid()) {
                  file = folder.createChildData(PhpLocalScriptRunner.class, fileName);
                }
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
      //noinspection ConstantConditions,ReturnOfCollectionOrArrayField
      return result.get();
    }
    finally {
      if (project != null) {
        // Restoring the saved list removes the temporary entry whether the write succeeded or
        // threw.
        ChangeListManager.getInstance(project).setFilesToIgnore(originalFilesToIgnore);
      }
    }
  }

  public static void removeFile(@Nullable final Project project,final ModalityState modalityState,@NotNull final VirtualFile file) {
    ApplicationManager.getApplication().invokeAndWait(new Runnable() {
      @Override
      public void run() {
        getRunner().executeWriteActionSilently(project, new Runnable() {
          @Override
          public void run() {
            try {
              file.delete(PhpLocalScriptRunner.class);
            }
            catch (IOException e) {
              // A failed delete is only logged, so it cannot replace an exception that is already
              // propagating out of executeScriptLocally's finally block.
              LOG.warn(e);
            }
          }
        });
      }
    }, modalityState);
  }
  private static SilentActionRunner getRunner() {
    // The first registered extension wins. With none registered, the DEFAULT runner performs the
    // write actions.
    SilentActionRunner[] runners = SilentActionRunner.EP_NAME.getExtensions();
    return runners.length > 0 ? runners[0] : SilentActionRunner.DEFAULT;
  }
}
