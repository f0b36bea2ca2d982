/*
 * Runs a Composer command in a modal, cancellable task and reports the result. Subclasses supply
 * the command line, the titles and two UI callbacks. execute starts the command in the stored
 * working directory, gathers all process output into one buffer and polls once per second until
 * the process ends or the user cancels. Success needs no launch error, no cancellation and output
 * accepted by ComposerUtils.checkInstallationOutput. On failure showFailureOutput is queued on the
 * UI thread, and provideFeedback is queued in every case; createPopupToShow gives subclasses a
 * ready popup for showing output.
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
import org.jetbrains.annotations.Nullable;

public abstract class ComposerCommandExecutor {

  /**
   * The waitFor slice; it also bounds how long a cancel request can go unnoticed.
   */
  private static final long CHECKING_TIMEOUT_IN_MILLISECONDS = 1000; // 1 second
  private static final int MAX_COMMAND_ELEMENT_LENGTH = 25; // to fit the progress line
  private final Project myProject;
  private final ComposerPackage myPackage;
  private final String myVersion;
  private final VirtualFile myWorkingDir;
  private final String myComposerPath;

  protected ComposerCommandExecutor(final Project project,
                                    final ComposerPackage aPackage,
                                    @Nullable String version,
                                    final VirtualFile dir,
                                    final String composerPath) {
    myProject = project;
    myPackage = aPackage;
    myVersion = version;
    myWorkingDir = dir;
    myComposerPath = composerPath;
  }

  /**
   * afterInitialization runs inside the task after both callbacks are queued with invokeLater, not
   * after they have run.
   */
  public void execute(@Nullable final Runnable afterInitialization) {
    Task task = new Task.Modal(myProject, getProgressTitle(), true) {

      public void run(@NotNull final ProgressIndicator indicator) {
        indicator.setIndeterminate(true);
        // Element 0 is the executable and the remaining elements are passed to it as arguments.
        final String[] myCommand = getCommand(myProject, myPackage, myVersion, myComposerPath);
        final StringBuilder sb = new StringBuilder();
        sb.append(PhpBundle.message("framework.composer.add.dependency.running"));
        for (String aCommandToRun : myCommand) {
          // Example: a 40-character element becomes "..." followed by its last 25 characters, 28
          // characters in all, so the end of a long path stays visible.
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
          final OSProcessHandler processHandler =
            ScriptRunnerUtil.execute(myCommand[0], myWorkingDir.getPath(), null, Arrays.copyOfRange(myCommand, 1, myCommand.length));

          // The listener is attached before startNotify so no early output is lost; it ignores
          // outputType, so every stream is appended to the same buffer.
          processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void onTextAvailable(final ProcessEvent event, final Key outputType) {
              outputBuilder.append(event.getText());
            }
          });

          processHandler.startNotify();

          // Waiting in one-second slices lets cancellation be checked between them;
          // killProcessTree also stops child processes the command spawned.
          while (true) {
            boolean finished = processHandler.waitFor(CHECKING_TIMEOUT_IN_MILLISECONDS);
            if (finished) {
              break;
            }
            else {
              if (indicator.isCanceled()) {
                cancelledByUser = true;
                OSProcessManager.getInstance().killProcessTree(processHandler.getProcess());
                break;
              }
            }
          }
        }
        catch (ExecutionException e) {
          // A launch failure leaves the buffer empty, so its report shows the exception message
          // instead of process output.
          exception = e;
        }
        final String output = outputBuilder.toString();
        final boolean success = (exception == null) && (!cancelledByUser) && (output != null) && ComposerUtils.checkInstallationOutput(output);
        if (!success) {
          final String message;
          final String outputToReport;
          // The exception case is checked first, then cancellation; otherwise the process ran but
          // checkInstallationOutput rejected its output, and the full output is reported.
          if (exception != null) {
            message = PhpBundle.message("framework.composer.failed.to.0.1.version.2", getActionName(), myPackage.getName(), getPresentableVersion());
            outputToReport = exception.getMessage();
          } else if (cancelledByUser) {
            message = PhpBundle.message("framework.composer.failed.to.0.1.version.2.script.was.cancelled", getActionName(), myPackage.getName(), getPresentableVersion());
            outputToReport = output;
          } else {
            message = PhpBundle.message("framework.composer.failed.to.0.1.version.2", getActionName(), myPackage.getName(), getPresentableVersion());
            outputToReport = output;
          }
          // An effectively final copy, so the anonymous Runnable can capture it.
          final boolean finalCancelledByUser = cancelledByUser;
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              showFailureOutput(outputToReport, finalCancelledByUser, message, myProject);
            }
          });
        }
        final String finalOutput = output;
        // Queued after the failure request, so when both are queued showFailureOutput runs before
        // provideFeedback on the UI thread.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            provideFeedback(success, finalOutput, myPackage, myVersion);
          }
        });

        if (afterInitialization != null) {
          afterInitialization.run();
        }
      }
    };
    ProgressManager.getInstance().run(task);
  }

  private String getPresentableVersion() {
    // For messages, a missing version is shown as AddDependencyForm.DEFAULT_VERSION.
    return StringUtil.notNullize(myVersion, AddDependencyForm.DEFAULT_VERSION);
  }

  protected abstract String getProgressTitle();

  protected abstract String getActionName();

  protected abstract void provideFeedback(boolean success, String output, final ComposerPackage p, String version);

  protected abstract void showFailureOutput(String output, boolean cancelledByUser, String message, final Project project);

  /**
   * The last argument receives myComposerPath.
   */
  protected abstract String[] getCommand(Project project, ComposerPackage dependencyPackage, String dependencyVersion, String pharPath);

  /**
   * Puts the message label above a read-only, word-wrapped text area in a scroll pane; the
   * dimension key lets the popup's size and location be remembered per project.
   */
  protected static JBPopup createPopupToShow(final String output, @NotNull final String message, final Project project) {
    JPanel mainPanel = new JPanel(new BorderLayout());
    JBLabel label = new JBLabel(message);
    mainPanel.add(label, BorderLayout.NORTH);
    JTextArea textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBackground(JBColor.WHITE);
    textArea.setText(output);
    JBScrollPane scrollPane = new JBScrollPane(textArea);
    mainPanel.add(scrollPane, BorderLayout.CENTER);
    return JBPopupFactory.getInstance().createComponentPopupBuilder(mainPanel, mainPanel)
      .setMovable(true)
      .setResizable(true)
      .setDimensionServiceKey(project, "ComposerAddDependencyOutputPopupDimensionServiceKey", true)  //NON-NLS
      .setCancelButton(new MinimizeButton(PhpBundle.message("framework.composer.add.dependency.hide.tooltip")))
      .createPopup();
  }
}
