/*
 * Runs a Composer command for one package and version as a cancellable modal task, and leaves the
 * command line, titles, messages and result handling to subclasses. execute builds the command
 * through getCommand and shows a shortened form of it in the progress indicator. It then starts
 * the process in the working directory and gathers its output while polling once a second for
 * cancellation. Success requires no launch error, no cancellation, and output accepted by
 * ComposerUtils.checkInstallationOutput. On failure showFailureOutput is queued on the UI thread,
 * provideFeedback is queued after it in every case, and onFinish is then called directly on the
 * task thread.
 */
package com.jetbrains.php.composer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessManager;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.util.MinimizeButton;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.addDependency.AddDependencyForm;
import com.jetbrains.php.composer.addDependency.ComposerPackage;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

public abstract class ComposerCommandExecutor {

  /**
   * Timeout for each waitFor call, so a cancellation is noticed roughly this long after the user
   * asks for it.
   */
  private static final long CHECKING_TIMEOUT_IN_MILLISECONDS = 1000;
  private static final int MAX_COMMAND_ELEMENT_LENGTH = 25;

  private final Project myProject;
  private final ComposerPackage myPackage;
  /**
   * May be null, in which case the failure messages show AddDependencyForm.DEFAULT_VERSION
   * instead.
   */
  private final String myVersion;
  private final String myWorkingDir;
  private final String myComposerPath;

  protected ComposerCommandExecutor(Project project, ComposerPackage aPackage, String version, String dir, String composerPath) {
    myProject = project;
    myPackage = aPackage;
    myVersion = version;
    myWorkingDir = dir;
    myComposerPath = composerPath;
  }

  public void execute() {
    Task task = new Task.Modal(myProject, getProgressTitle(), true) {

      @Override
      public void run(@NotNull final ProgressIndicator indicator) {
        indicator.setIndeterminate(true);

        String[] command = getCommand(myProject, myPackage, myVersion, myComposerPath);

        final StringBuilder sb = new StringBuilder();
        sb.append(PhpBundle.message("framework.composer.add.dependency.running"));
        for (String aCommandToRun : command) {
          if (aCommandToRun.length() > MAX_COMMAND_ELEMENT_LENGTH) {
            // A 40-character path becomes "..." plus its last 25 characters, 28 characters in all;
            // only the displayed text is shortened, and the process still gets the full command.
            aCommandToRun = "..." + aCommandToRun.substring(aCommandToRun.length() - MAX_COMMAND_ELEMENT_LENGTH);
          }
          sb.append(" ").append(aCommandToRun);
        }
        indicator.setText(sb.toString());

        boolean cancelledByUser = false;
        ExecutionException exception = null;
        final StringBuilder outputBuilder = new StringBuilder();
        try {
          // The first element from getCommand is the executable and the rest are its arguments, so
          // the array must hold at least one element.
          OSProcessHandler processHandler = ScriptRunnerUtil
            .execute(command[0], myWorkingDir, null, Arrays.copyOfRange(command, 1, command.length));
          // The listener is added before startNotify so that no output is lost; each chunk is kept
          // for the result check and also shown as the indicator's second line.
          processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void onTextAvailable(ProcessEvent event, Key outputType) {
              String text = event.getText();
              outputBuilder.append(text);
              indicator.setText2(text);
            }
          });
          processHandler.startNotify();
          // waitFor returns true once the process ends; on cancellation the whole process tree is
          // killed, not just the top process.
          while (!processHandler.waitFor(CHECKING_TIMEOUT_IN_MILLISECONDS)) {
            if (indicator.isCanceled()) {
              cancelledByUser = true;
              OSProcessManager.getInstance().killProcessTree(processHandler.getProcess());
              break;
            }
          }
        }
        catch (ExecutionException e) {
          exception = e;
        }

        final String output = outputBuilder.toString();
        final boolean success = exception == null && !cancelledByUser && output != null && ComposerUtils.checkInstallationOutput(output);
        if (!success) {
          final String message;
          final String outputToReport;
          // A launch failure reports the exception message because there is no process output; a
          // cancellation or rejected output reports what the process printed.
          if (exception != null) {
            message = PhpBundle.message("framework.composer.failed.to.0.1.version.2", getActionName(), myPackage.getName(), getPresentableVersion());
            outputToReport = exception.getMessage();
          }
          else if (cancelledByUser) {
            message = PhpBundle.message("framework.composer.failed.to.0.1.version.2.script.was.cancelled", getActionName(), myPackage.getName(), getPresentableVersion());
            outputToReport = output;
          }
          else {
            message = PhpBundle.message("framework.composer.failed.to.0.1.version.2", getActionName(), myPackage.getName(), getPresentableVersion());
            outputToReport = output;
          }
          // This copy is needed because the lambda requires an effectively final value and
          // cancelledByUser is reassigned above.
          final boolean finalCancelledByUser = cancelledByUser;
          // UI work goes through invokeLater because run executes off the UI thread.
          ApplicationManager.getApplication().invokeLater(() -> showFailureOutput(outputToReport, finalCancelledByUser, message, myProject));
        }
        ApplicationManager.getApplication().invokeLater(() -> provideFeedback(success, output, myPackage, myVersion));
        // Runs on the task thread and may run before the queued UI callbacks do.
        onFinish(success);
      }
    };

    ProgressManager.getInstance().run(task);
  }

  private String getPresentableVersion() {
    return StringUtil.notNullize(myVersion, AddDependencyForm.DEFAULT_VERSION);
  }

  protected abstract String getProgressTitle();

  protected abstract String getActionName();

  protected abstract void provideFeedback(boolean success, String output, ComposerPackage aPackage, String version);

  protected abstract void showFailureOutput(String output, boolean cancelledByUser, String message, Project project);

  protected abstract String[] getCommand(Project project, ComposerPackage aPackage, String version, String composerPath);

  protected void onFinish(boolean success) {
  }

  /**
   * Builds, but does not show, a popup with the message on top and the output in a read-only,
   * word-wrapped, scrollable text area; the dimension service key remembers its size and position
   * per project, and the cancel button is a minimize button labelled as hide.
   */
  protected static JBPopup createPopupToShow(String output, @NotNull String message, Project project) {
    final JPanel mainPanel = new JPanel(new BorderLayout());

    mainPanel.add(new JBLabel(message), BorderLayout.NORTH);

    final JTextArea textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBackground(JBColor.WHITE);
    textArea.setText(output);

    mainPanel.add(new JBScrollPane(textArea), BorderLayout.CENTER);

    return JBPopupFactory.getInstance().createComponentPopupBuilder(mainPanel, mainPanel)
      .setMovable(true)
      .setResizable(true)
      .setDimensionServiceKey(project, "ComposerAddDependencyOutputPopupDimensionServiceKey", true)
      .setCancelButton(new MinimizeButton(PhpBundle.message("framework.composer.add.dependency.hide.tooltip")))
      .createPopup();
  }
}
