/*
 * Runs a Composer command for one package as a modal, cancellable progress task and reports the
 * result. Subclasses supply the command line, titles and the feedback and failure handlers.
 * execute() asks getCommand for the command line and starts the process in the project's working
 * directory. It polls the process until it ends or the user cancels, collecting all output text as
 * it goes. It then decides success and hands failure output and feedback to the UI thread via
 * invokeLater, and finally calls onFinish on the task's own thread. createPopupToShow is a helper
 * that failure handlers can use to show output.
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
import com.intellij.openapi.vfs.VirtualFile;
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
   * How long each waitFor call blocks, so a cancel request is noticed within about one second.
   */
  private static final long CHECKING_TIMEOUT_IN_MILLISECONDS = 1000;
  /**
   * Each command element longer than this is cut to its last 25 characters for the progress text.
   * For example, a 40-character path shows as "..." plus its final 25 characters.
   */
  private static final int MAX_COMMAND_ELEMENT_LENGTH = 25;

  private final Project myProject;
  private final ComposerPackage myPackage;
  private final String myVersion;
  private final VirtualFile myWorkingDir;
  private final String myComposerPath;

  protected ComposerCommandExecutor(Project project, ComposerPackage aPackage, String version, VirtualFile dir, String composerPath) {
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
        // Element 0 is run as the executable and the remaining elements are passed as its
        // arguments, so the array needs at least one element.
        final String[] myCommand = getCommand(myProject, myPackage, myVersion, myComposerPath);

        StringBuilder sb = new StringBuilder();
        sb.append(PhpBundle.message("framework.composer.add.dependency.running"));
        for (String aCommandToRun : myCommand) {
          if (aCommandToRun.length() > MAX_COMMAND_ELEMENT_LENGTH) {
            aCommandToRun = "..." + aCommandToRun.substring(aCommandToRun.length() - MAX_COMMAND_ELEMENT_LENGTH);
          }
          sb.append(" ").append(aCommandToRun);
        }
        indicator.setText(sb.toString());

        boolean cancelledByUser = false;
        ExecutionException exception = null;
        final StringBuilder outputBuilder = new StringBuilder();
        try {
          // The null argument and the copied tail of the array give the process no extra settings
          // and pass only the real arguments, without the executable.
          final OSProcessHandler processHandler = ScriptRunnerUtil.execute(myCommand[0], myWorkingDir.getPath(), null, Arrays.copyOfRange(myCommand, 1, myCommand.length));
          // The listener is attached before startNotify so that output from the start of the run
          // is captured. Each chunk is appended for the final check, and the latest chunk is shown
          // as the indicator's second line.
          processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void onTextAvailable(ProcessEvent event, Key outputType) {
              final String text = event.getText();
              outputBuilder.append(text);
              indicator.setText2(text);
            }
          });
          processHandler.startNotify();
          // Waiting in one-second slices lets the loop check for cancellation between waits.
          // Killing the whole process tree also stops any child processes the command started.
          while (true) {
            final boolean finished = processHandler.waitFor(CHECKING_TIMEOUT_IN_MILLISECONDS);
            if (finished) {
              break;
            }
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
        // A run succeeds only when the process started, was not cancelled, and
        // ComposerUtils.checkInstallationOutput accepts the collected output.
        final boolean success = exception == null && !cancelledByUser &&
                                output != null && ComposerUtils.checkInstallationOutput(output);
        if (!success) {
          final String message;
          final String outputToReport;
          // When starting the process threw, the exception message is reported instead of the
          // output, since the process may have produced nothing.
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
          // An effectively final copy is needed so the anonymous Runnable can capture the flag.
          final boolean finalCancelledByUser = cancelledByUser;
          // Failure UI is queued on the event thread because this code runs in the progress task,
          // not on the UI thread.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              showFailureOutput(outputToReport, finalCancelledByUser, message, myProject);
            }
          });
        }
        final String finalOutput = output;
        // Feedback is queued on every run, successful or not, after any failure display has been
        // queued.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            provideFeedback(success, finalOutput, myPackage, myVersion);
          }
        });
        // Runs directly on the task's thread rather than via invokeLater, so overrides should not
        // touch Swing components directly.
        onFinish(success);
      }
    };
    ProgressManager.getInstance().run(task);
  }

  private String getPresentableVersion() {
    // A null version is shown as the add-dependency form's default version label.
    return StringUtil.notNullize(myVersion, AddDependencyForm.DEFAULT_VERSION);
  }

  protected abstract String getProgressTitle();

  protected abstract String getActionName();

  protected abstract void provideFeedback(boolean success, String outputToReport, ComposerPackage aPackage, String version);

  protected abstract void showFailureOutput(String outputToReport, boolean cancelledByUser, String message, Project project);

  protected abstract String[] getCommand(Project project, ComposerPackage aPackage, String version, String composerPath);

  /**
   * Empty hook that subclasses may override to react after the run.
   */
  protected void onFinish(boolean success) {

  }

  /**
   * Builds a popup with the message as a label above a read-only, word-wrapped, scrollable text
   * area holding the output. The popup is movable and resizable, and its size is remembered per
   * project under a fixed dimension key.
   */
  protected static JBPopup createPopupToShow(String outputToReport, @NotNull String message, Project project) {
    final JPanel mainPanel = new JPanel(new BorderLayout());
    JBLabel label = new JBLabel(message);
    mainPanel.add(label, BorderLayout.NORTH);
    final JTextArea textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBackground(JBColor.WHITE);
    textArea.setText(outputToReport);
    final JBScrollPane scrollPanel = new JBScrollPane(textArea);
    mainPanel.add(scrollPanel, BorderLayout.CENTER);

    return JBPopupFactory.getInstance()
      .createComponentPopupBuilder(mainPanel, mainPanel)
      .setMovable(true)
      .setResizable(true)
      .setDimensionServiceKey(project, "ComposerAddDependencyOutputPopupDimensionServiceKey", true)
      .setCancelButton(new MinimizeButton(PhpBundle.message("framework.composer.add.dependency.hide.tooltip")))
      .createPopup();
  }
}
