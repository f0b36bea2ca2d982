/*
 * Settings component for a local PHP interpreter that keeps the displayed phpinfo in step with the
 * edited fields. Changes to the path field, the debugger extension field or the options start a
 * debounced request on myReloadAlarm. That request resolves the typed path to a PHP binary,
 * normalizes the field text, and either reruns phpinfo through PhpInfoUtil or only redisplays the
 * last result. myPhpBinary, set by that request, is the shared state read by executeCommand,
 * reloadPhpInfo and canReloadPhpInfo. reset and disposeUIResources detach the document listeners
 * so that filling the fields from code does not start reloads, and after disposal no new request
 * is scheduled.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.util.Alarm;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.ui.ResultMessage;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalInterpreterComponent extends PhpInterpreterComponent {

  private static final Logger LOG = Logger.getInstance(PhpLocalInterpreterComponent.class);
  /**
   * Thirty seconds in milliseconds, used only when a command runs without a progress indicator.
   */
  private static final int TIMEOUT = 30 * 1000;

  /**
   * Both listeners are kept in fields so the same instances can be removed in reset and
   * disposeUIResources.
   */
  private final DocumentAdapter myPathTextFieldListener = new DocumentAdapter() {
    @Override
    protected void textChanged(DocumentEvent e) {
      scheduleInfoComputation(true);
    }
  };
  private final DocumentAdapter myDebuggerPathTextFieldListener = new DocumentAdapter() {
    @Override
    protected void textChanged(DocumentEvent e) {
      scheduleInfoComputation(true);
    }
  };
  @Nullable
  private transient VirtualFile myPhpBinary = null;
  @NotNull
  private final Alarm myReloadAlarm;
  private boolean myDisposed = false;

  protected PhpLocalInterpreterComponent(@NotNull Project project,
                                         @NotNull PhpSdkAdditionalData data,
                                         @NotNull String interpreterName) {
    super(project, data);

    myReloadAlarm = new Alarm();
    // Ties the alarm's component requests to the main panel.
    myReloadAlarm.setActivationComponent(myMainPanel);

    init(interpreterName);
  }

  @Override
  protected void init(@NotNull final String interpreterName) {
    super.init(interpreterName);

    myPathTextField.getTextField().getDocument().addDocumentListener(myPathTextFieldListener);
    myDebuggerExtensionTextField.getTextField().getDocument().addDocumentListener(myDebuggerPathTextFieldListener);

    myOptionsComponent.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        scheduleInfoComputation(true);
      }
    });

    // Starts from the cached phpinfo so known data can be shown before PHP is run.
    myLastLoadedInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(interpreterName);
  }

  @Override
  protected String getInterpreterPath(@NotNull String name, @NotNull PhpSdkAdditionalData data,
                                      @NotNull PhpInterpreter interpreter) {
    return interpreter.getHomePath();
  }

  @Override
  protected String getNewFullInterpreterPath() {
    return myPathTextField.getText();
  }

  /**
   * reload true reruns PHP on the resolved binary; false only redisplays myLastLoadedInfo.
   */
  private void scheduleInfoComputation(final boolean reload) {
    if (myDisposed) {
      return;
    }

    // Cancelling the pending request restarts the 200 ms wait, so a burst of keystrokes leads to
    // one computation.
    myReloadAlarm.cancelAllRequests();
    myReloadAlarm.addComponentRequest(() -> {
      myPhpBinary = PhpSdkType.getPhpBinary(myPathTextField.getText());
      // The "null" text serves only the log line below.
      String path = myPhpBinary == null ? "null" : myPhpBinary.getPresentableUrl();
      // When the resolved binary's path differs from the typed text, the field is rewritten; that
      // rewrite fires the path listener and schedules one more pass, which finds equal paths and
      // so does not rewrite again.
      if (myPhpBinary != null && StringUtil.isNotEmpty(path) && !FileUtil.pathsEqual(path, myPathTextField.getText())) {
        UIUtil.invokeAndWaitIfNeeded((Runnable)() -> myPathTextField.setText(path));
      }

      LOG.debug("Binary file was updated: " + path + " (by " + myPathTextField.getText() + ")");

      if (reload) {
        reloadInterpreter(myPhpBinary);
      }
      else {
        resetPhpInfo();
      }
    }, 200);
  }

  @Override
  @Nullable
  protected ProcessOutput executeCommand(@NotNull final String title, @NotNull final String command)
    throws ExecutionException {

    // With no resolved binary there is nothing to run, and callers get null instead of an
    // exception.
    if (myPhpBinary == null) {
      return null;
    }

    // The refs carry the output or the exception out of the task so the exception can be rethrown
    // on the calling thread.
    final Ref<ProcessOutput> outputRef = new Ref<>(null);
    final Ref<ExecutionException> exceptionRef = new Ref<>(null);
    Runnable task = () -> {
      GeneralCommandLine commandLine = new GeneralCommandLine(myPhpBinary.getPath(), command);
      try {
        CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        // Inside the modal task the indicator lets the user cancel the process; without one the 30
        // s timeout bounds it.
        ProcessOutput output = indicator == null
                               ? processHandler.runProcess(TIMEOUT)
                               : processHandler.runProcessWithProgressIndicator(indicator);
        outputRef.set(output);
      }
      catch (ExecutionException e) {
        exceptionRef.set(e);
      }
    };
    // Blocks until the task ends; the true argument makes the dialog cancellable.
    ProgressManager.getInstance().runProcessWithProgressSynchronously(task, title, true, myProject, myMainPanel);
    if (!exceptionRef.isNull()) {
      throw exceptionRef.get();
    }
    return outputRef.get();
  }

  @NotNull
  public ResultMessage reloadInterpreter(@Nullable VirtualFile phpBinary) {
    // A missing binary clears the stored info so the display does not keep data from an earlier
    // path.
    if (phpBinary == null) {
      myLastLoadedInfo = null;
      resetPhpInfo();

      return new ResultMessage(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP executable"), MessageType.ERROR);
    }

    try {
      List<PhpConfigurationOption> options = getConfigurationOption();
      // Runs phpinfo with the currently edited options; both the success and the failure paths
      // call resetPhpInfo so the display matches myLastLoadedInfo.
      myLastLoadedInfo = PhpInfoUtil.getPhpInfo(myProject, phpBinary.getPresentableUrl(), mySdkAdditionalData, options, myMainPanel);
      LOG.debug("PHP Debugger was updated: " + myLastLoadedInfo.getDebuggers());

      resetPhpInfo();

      return new ResultMessage(PhpBundle.message("PhpInterpreterConfigurable.updated.phpinfo"), MessageType.INFO);
    }
    catch (ExecutionException | InterruptedException e) {
      LOG.debug(e.getMessage());
      myLastLoadedInfo = null;
      resetPhpInfo();

      // Falls back to a generic message when the exception has no message of its own.
      return new ResultMessage(
        StringUtil.notNullize(e.getMessage(), PhpBundle.message("PhpInterpreterConfigurable.can.not.updated.phpinfo")),
        MessageType.ERROR);
    }
  }

  @Override
  @NotNull
  protected ResultMessage reloadPhpInfo() {
    return reloadInterpreter(myPhpBinary);
  }

  @Override
  protected boolean canReloadPhpInfo() {
    // Reloading is allowed only when no computation is pending and a binary has been resolved, so
    // a manual reload cannot run against a stale path.
    return myReloadAlarm.getActiveRequestCount() == 0 && myPhpBinary != null;
  }

  @Override
  @NotNull
  protected String getPresentableInterpreterPath(@NotNull String name, @NotNull PhpSdkAdditionalData data,
                                                 @NotNull PhpInterpreter interpreter) {
    // A null path becomes an empty string before it is converted to system separators.
    return FileUtil
      .toSystemDependentName(StringUtil.notNullize(getInterpreterPath(name, data, interpreter)));
  }

  @Override
  public void reset(@NotNull String name, @NotNull PhpSdkAdditionalData data, @NotNull PhpInterpreter interpreter) {
    // Listeners are detached while super.reset fills the fields, so that filling does not schedule
    // reloads, and are reattached afterwards.
    myPathTextField.getTextField().getDocument().removeDocumentListener(myPathTextFieldListener);
    myDebuggerExtensionTextField.getTextField().getDocument().removeDocumentListener(myDebuggerPathTextFieldListener);

    super.reset(name, data, interpreter);

    myDebuggerExtensionTextField.getTextField().getDocument().addDocumentListener(myDebuggerPathTextFieldListener);
    myPathTextField.getTextField().getDocument().addDocumentListener(myPathTextFieldListener);

    // One computation is scheduled after reset; PHP is run only when no info is known, otherwise
    // the existing info is just redisplayed.
    UIUtil.invokeLaterIfNeeded(() -> scheduleInfoComputation(myLastLoadedInfo == null));
  }

  @Override
  public void disposeUIResources() {
    myPathTextField.getTextField().getDocument().removeDocumentListener(myPathTextFieldListener);
    myDebuggerExtensionTextField.getTextField().getDocument().removeDocumentListener(myDebuggerPathTextFieldListener);

    // The flag is set before the alarm is disposed so any later change event returns early in
    // scheduleInfoComputation instead of using the disposed alarm.
    myDisposed = true;
    Disposer.dispose(myReloadAlarm);
    super.disposeUIResources();
  }
}
