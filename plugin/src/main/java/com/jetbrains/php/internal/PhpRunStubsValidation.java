/*
 * Internal-only action that runs a PHP helper script with the interpreter named "PHP" and parses
 * its stdout as a JSON object. It checks constants, functions and classes against that object
 * through PhpStubValidator. The problems found are written as PHP text to stubs-result.php in the
 * project base directory, and that file is then opened. Before the script runs, any earlier result
 * file is deleted inside a write command. A missing interpreter or path, a failure to locate the
 * script, or empty output ends the action with an error notification.
 */
package com.jetbrains.php.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.debug.validation.PhpWebServerValidator;
import com.jetbrains.php.internal.stubs.PhpStubProblem;
import com.jetbrains.php.internal.stubs.PhpStubValidator;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.run.PhpExecutionUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRunStubsValidation extends AnAction {
  /**
   * Also used as the notification title in showErrorNotification.
   */
  protected static final String NOTIFICATION_GROUP_ID = "Stubs Verifier";
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.internal.PhpRunStubsValidation");
  /**
   * Deleted before each run and then written again with the new results.
   */
  public static final String STUBS_RESULT_PHP = "stubs-result.php";
  /**
   * Resolved through getHelperScriptFile, with PhpWebServerValidator's class passed for the
   * lookup.
   */
  public static final String STUB_VERIFIER_SCRIPT = "verifier.php";

  public PhpRunStubsValidation() {
    super("Verify Stubs");
  }

  @Override
  public void update(AnActionEvent e) {
    // The action shows only when a project is open and the application runs in internal mode.
    boolean enabled = isEnabled(e.getProject());
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  private static boolean isEnabled(Project project) {
    if (project == null) {
      return false;
    }

    if (ApplicationManagerEx.getApplicationEx().isInternal()) {
      return true;
    }
    return false;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    // These asserts hold because update enables the action only when a project exists.
    assert project != null;

    final VirtualFile baseDir = project.getBaseDir();
    assert baseDir != null;

    final String stdout = executeStubCollectionScript(project, baseDir);
    if (stdout == null) {
      return;
    }

    // The script's stdout must be a single JSON object; otherwise Gson throws here and no result
    // file is written.
    JsonElement jElement = new JsonParser().parse(stdout);
    JsonObject jObject = jElement.getAsJsonObject();

    final StringBuilder text = new StringBuilder();
    // The PHP open tag makes the result parse as PHP; missing constants are written as live code
    // with no comment prefix.
    text.append("<?\n");

    text.append("//Missing Constants\n");
    List<PhpStubProblem> constantList = PhpStubValidator.verifyConstants(project, jObject);
    for (PhpStubProblem stubProblem : constantList) {
      text.append(stubProblem.expected).append('\n');
    }

    text.append("//Functions\n");
    List<PhpStubProblem> functionList = PhpStubValidator.verifyFunctions(project, jObject);
    for (PhpStubProblem stubProblem : functionList) {
      text.append("//").append(stubProblem.type).append('\n');
      // Only problems whose type starts with "Missing function" keep their expected code live; all
      // others, and a null type, get a "//" prefix, e.g. a "Wrong signature" type yields a
      // commented-out line.
      if (stubProblem.type == null || !stubProblem.type.startsWith("Missing function")) {
        text.append("//");
      }
      text.append(stubProblem.expected).append('\n');
    }

    // Classes get no section header line but follow the same rule, using "Missing class".
    List<PhpStubProblem> classList = PhpStubValidator.verifyClasses(project, jObject);
    for (PhpStubProblem stubProblem : classList) {
      text.append("//").append(stubProblem.type).append('\n');
      if (stubProblem.type == null || !stubProblem.type.startsWith("Missing class")) {
        text.append("//");
      }
      text.append(stubProblem.expected).append('\n');
    }

    final PsiFile file = writeResult(project, baseDir, text);

    PhpCodeUtil.openRelatedFile(project, file);
  }

  private static PsiFile writeResult(final Project project, final VirtualFile baseDir, final StringBuilder text) {
    // The file is built in memory and added to baseDir only when no result file is found there;
    // otherwise the existing file's text is replaced.
    final PsiFile file = PsiFileFactory.getInstance(project).createFileFromText(STUBS_RESULT_PHP, PhpLanguage.INSTANCE, text, true, false);
    final PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(baseDir);
    assert psiDirectory != null;

    new WriteCommandAction(project, "Generate verifier logs") {
      @Override
      protected void run(@NotNull Result result) throws Throwable {
        // An existing result file in baseDir is overwritten in place. Otherwise the new file is added
        // to baseDir.
        final VirtualFile child = baseDir.findChild(STUBS_RESULT_PHP);
        if (child != null) {
          try {
            VfsUtil.saveText(child, text.toString());
          }
          catch (IOException e) {
            // A save failure is reported, but the in-memory file is still returned and opened.
            showErrorNotification(project, "verification failed: " + e.getMessage());
          }
        }
        else {
          psiDirectory.add(file);
        }
      }
    }.execute();
    return file;
  }

  @Nullable
  private static String executeStubCollectionScript(Project project, VirtualFile baseDir) {
    final PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(project);
    // Looked up by the exact name "PHP"; no other interpreter is tried.
    final PhpInterpreter interpreter = manager.findInterpreter("PHP");

    if (interpreter == null) {
      showErrorNotification(project, "verification failed: interpreter id 'PHP' is not found");
      return null;
    }

    final String phpBinaryPath = interpreter.getPathToPhpExecutable();
    if (phpBinaryPath == null) {
      showErrorNotification(project, "verification failed: interpreter 'PHP' path is null");
      return null;
    }

    // The remote flag lets the helper command be built for a remote interpreter.
    final PhpCommandSettings command = PhpCommandSettings.createHelperCommand(phpBinaryPath, interpreter.isRemote());
    try {
      final String scriptPath = PhpExecutionUtil.getHelperScriptFile(project, STUB_VERIFIER_SCRIPT, command, PhpWebServerValidator.class);
      command.setScript(scriptPath);
    }
    catch (ExecutionException e) {
      showErrorNotification(project, "verification failed: " + e.getMessage());
      return null;
    }

    final GeneralCommandLine commandLine = command.createGeneralCommandLine();

    final PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();

    try {
      // Clears any earlier result first; a delete failure is only reported and the script still
      // runs.
      new WriteCommandAction(project, "Delete verifier logs") {
        @Override
        protected void run(@NotNull Result result) {
          final VirtualFile child = baseDir.findChild(STUBS_RESULT_PHP);
          if (child != null) {
            try {
              child.delete(this);
            }
            catch (IOException e) {
              showErrorNotification(project, "verification failed: " + e.getMessage());
            }
          }
        }
      }.execute();

      ProcessOutput output = PhpExecutionUtil.getProcessOutput(project, data, commandLine, "Verifying", null, 30000);

      final String stderr = output.getStderr();
      final String stdout = output.getStdout();

      // Empty stdout counts as failure, and stderr becomes the notification text; non-empty stdout
      // is returned even if stderr also has content.
      if (StringUtil.isEmpty(stdout)) {
        throw new ExecutionException(stderr);
      }
      return stdout;
    }
    catch (ExecutionException e) {
      showErrorNotification(project, "verification failed: " + e.getMessage());
    }
    return null;
  }

  private static void showErrorNotification(@NotNull Project project, @NotNull String message) {
    // The message goes to the debug log only when debug is enabled, but the error notification is
    // shown every time.
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
    Notifications.Bus.notify(new Notification(NOTIFICATION_GROUP_ID, NOTIFICATION_GROUP_ID, message, NotificationType.ERROR), project);
  }
}
