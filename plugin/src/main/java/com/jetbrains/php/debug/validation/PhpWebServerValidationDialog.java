/*
 * Wraps the web server validation form in a dialog with Validate, Cancel and Help buttons. The
 * constructor creates the validate action and the form before calling init(), which asks
 * createActions and createCenterPanel for them. Pressing Validate passes the work to the form's
 * doValidateAction. Disposing the dialog also disposes the form's UI.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.php.PhpBundle;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWebServerValidationDialog extends DialogWrapper {

  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.debug.validation.PhpWebServerValidationDialog#";
  private static final String HELP_ID = "reference.settings.php.servers.validate";

  private PhpWebServerValidationForm myValidationForm;
  private ValidateAction myValidateAction;

  /** With the web path of the validation script taken from the given start URL, when there is one. */
  public PhpWebServerValidationDialog(@NotNull Project project, @Nullable String url) {
    this(project);
    if (url != null) {
      // This runs after the form's constructor has restored the cached web path, so a given URL
      // replaces that cached value.
      myValidationForm.setValidationScriptUrl(url);
    }
  }

  public PhpWebServerValidationDialog(@NotNull Project project) {
    super(project);

    setTitle(PhpBundle.message("php.web.server.validation.title"));
    myValidateAction = new ValidateAction();
    // This must be assigned before init() below, because init() calls createCenterPanel, which
    // returns this field.
    myValidationForm = new PhpWebServerValidationForm(project, getDisposable());
    // Ties the form's cleanup to the dialog's lifetime, so the radio listeners and the server
    // combo are released when the dialog goes away.
    Disposer.register(getDisposable(), new Disposable() {
      @Override
      public void dispose() {
        myValidationForm.disposeUI();
      }
    });
    init();
  }

  @Override
  @NotNull
  protected Action[] createActions() {
    List<Action> actions = new ArrayList<Action>();
    actions.add(myValidateAction);
    actions.add(getCancelAction());
    actions.add(getHelpAction());

    // On macOS the buttons appear in reverse order: Help, Cancel, Validate.
    if (SystemInfo.isMac) {
      Collections.reverse(actions);
    }

    return actions.toArray(new Action[actions.size()]);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myValidationForm;
  }

  protected void doValidateAction() {
    myValidationForm.doValidateAction();
  }

  @Override
  protected String getDimensionServiceKey() {
    // The key is fixed, so every instance of this dialog shares one stored size.
    return DIMENSION_SERVICE_KEY_BASE;
  }

  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  private class ValidateAction extends AbstractAction {
    public ValidateAction() {
      putValue(NAME, PhpBundle.message("php.web.server.validation.dialog.validate.button"));
      // Marks Validate as the default button, so pressing Enter triggers it.
      putValue(DEFAULT_ACTION, Boolean.TRUE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      doValidateAction();
    }
  }
}
