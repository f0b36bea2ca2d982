/*
 * Edits a single Configurable in a dialog. OK applies the settings, saves all application state
 * and closes. Apply commits the settings without closing, and remembers that it did so, so that
 * Cancel still saves them. A ConfigurationException from either path shows its message as the
 * dialog's error text and keeps the dialog open.
 */
package com.jetbrains.php.ui;

import com.intellij.CommonBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;

public class PhpSingleConfigurableEditor extends SingleConfigurableEditor {
  /**
   * Set after Apply has committed changes. Cancel cannot undo them, so it uses this flag to decide
   * whether to save.
   */
  private boolean myChangesWereApplied;

  public PhpSingleConfigurableEditor(final Project project, final Configurable configurable) {
    super(project, configurable);
  }

  /**
   * The return in the catch skips super.doOKAction(), so a failed apply leaves the dialog open for
   * the user to correct the input.
   */
  protected void doOKAction() {
    try {
      final Configurable configurable = getConfigurable();
      configurable.apply();
      ApplicationManager.getApplication().saveAll();
    }
    catch (ConfigurationException e) {
      final String message = e.getMessage();
      // A null message leaves any earlier error text as it was.
      if (message != null) {
        setErrorText(message);
      }
      return;
    }

    super.doOKAction();
  }

  @NotNull
  protected Action[] createActions() {
    // The Help button is offered only when the configurable names a help topic.
    if (getConfigurable().getHelpTopic() != null) {
      return new Action[]{getOKAction(), getCancelAction(), new MyApplyAction(), getHelpAction()};
    }

    return new Action[]{getOKAction(), getCancelAction(), new MyApplyAction()};
  }

  @Override
  public void doCancelAction() {
    // Settings committed through Apply are already in the configurable, so they are saved even
    // when the dialog is cancelled.
    if (myChangesWereApplied) {
      ApplicationManager.getApplication().saveAll();
    }
    super.doCancelAction();
  }

  protected class MyApplyAction extends ApplyAction {
    protected MyApplyAction() {
      super();
    }

    public void actionPerformed(final ActionEvent e) {
      // A click that arrives while an apply is still running is ignored. The finally block clears
      // the flag even when apply throws.
      if (myPerformAction) return;
      try {
        myPerformAction = true;
        // Unmodified settings skip apply, so neither the flag nor the button text changes.
        if (getConfigurable().isModified()) {
          getConfigurable().apply();
          myChangesWereApplied = true;
          // Changes are committed at this point, so Cancel is relabelled Close.
          setCancelButtonText(CommonBundle.getCloseButtonText());
        }
      }
      catch (ConfigurationException exc) {
        final String message = exc.getMessage();
        if (message != null) {
          setErrorText(message);
        }
        return;
      }
      finally {
        myPerformAction = false;
      }
    }
  }
}
