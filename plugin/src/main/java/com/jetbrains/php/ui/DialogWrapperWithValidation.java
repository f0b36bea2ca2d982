/*
 * Base dialog that checks its form after a short delay on the Swing thread. After each check it
 * enables or disables OK and shows or clears the error text. Subclasses supply doValidateForm and
 * the starting OK state. Pressing OK runs the check again at once.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.Alarm;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Usage: in #init() after all your custom UI stuff is completed call scheduleInitialValidation(), and
 * all visual components must use scheduleValidation() if anything changes, such as
 * when user clicks on some controls to update them.
 */
public abstract class DialogWrapperWithValidation extends DialogWrapper {
  /**
   * Delay in milliseconds between the last scheduled change and the check.
   */
  private static final int VALIDATION_DELAY = 400;
  /**
   * The alarm runs its requests on the Swing thread, so doValidateForm may touch UI components.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
  protected final Project myProject;

  protected DialogWrapperWithValidation(final Project project) {
    super(project);
    myProject = project;
  }

  @Override
  protected void init() {
    super.init();
    // The OK button takes its starting state from the subclass before any scheduled check has run.
    setOKActionEnabled(isOKActionEnabledOnInit());
  }

  @NotNull
  protected abstract ValidationResult doValidateForm();
  protected abstract boolean isOKActionEnabledOnInit();

  /**
   * One result drives both the OK button state and the error text, then its validity is returned
   * to the caller.
   */
  private boolean doValidation() {
    final ValidationResult result = doValidateForm();
    setOKActionEnabled(result.isValid());
    setErrorText(result.getErrorMessage());
    return result.isValid();
  }

  @Override
  protected final void doOKAction() {
    // Checks at once instead of waiting for a pending alarm, so OK cannot close the dialog with an
    // invalid form.
    if (! doValidation()) return;
    super.doOKAction();
  }

  protected final void scheduleInitialValidation() {
    // invokeLater lets events already queued, such as those from building the dialog, run before
    // the first check is scheduled.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        scheduleValidation();
      }
    });
  }

  protected final void scheduleValidation() {
    // Dropping pending requests means a burst of changes leads to a single check, 400 ms after the
    // last one.
    myAlarm.cancelAllRequests();
    // ModalityState.current() lets the request run while this modal dialog is showing.
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        doValidation();
      }
    }, getValidationDelay(), ModalityState.current());
  }

  protected int getValidationDelay() {
    return VALIDATION_DELAY;
  }

  @Nullable
  public final Project getProject() {
    return myProject;
  }

  public static class ValidationResult {
    /**
     * Shared valid result with no error message.
     */
    public static ValidationResult VALID = new ValidationResult(true, null);
    private final boolean myIsValid;
    private final String myErrorMessage;

    public ValidationResult(boolean isValid, @Nullable String reason) {
      myIsValid = isValid;
      myErrorMessage = reason;
    }

    public boolean isValid(){
      return myIsValid;
    }

    @Nullable
    public String getErrorMessage(){
      return myErrorMessage;
    }
  }
}
