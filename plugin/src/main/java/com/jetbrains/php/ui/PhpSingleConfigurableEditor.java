/*
 * A single-settings dialog with OK, Cancel and Apply buttons, plus Help when the configurable has
 * a help topic. OK applies the settings and saves everything before it closes, but stays open and
 * shows the error if applying fails. Apply changes the settings without closing and records that
 * it did. Cancel reads that record and saves to disk the settings that Apply already changed.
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
   * Set only after Apply succeeds on a modified configurable, and read by Cancel.
   */
  private boolean myChangesWereApplied;

  public PhpSingleConfigurableEditor(Project project, Configurable configurable) {
    super(project, configurable);
  }


  @NotNull
  protected Action[] createActions() {
    if (getConfigurable().getHelpTopic() != null) {
      return new Action[]{getOKAction(), getCancelAction(), new MyApplyAction(), getHelpAction()};
    }
    return new Action[]{getOKAction(), getCancelAction(), new MyApplyAction()};
  }

  @Override
  public void doCancelAction() {
    if (myChangesWereApplied) {
      // Cancel does not undo an earlier Apply; it persists those applied settings with saveAll.
      ApplicationManager.getApplication().saveAll();
    }
    super.doCancelAction();
  }

  @Override
  protected void doOKAction() {
    try {
      getConfigurable().apply();
      ApplicationManager.getApplication().saveAll();
    }
    catch (ConfigurationException e) {
      final String message = e.getMessage();
      if (message != null) {
        setErrorText(message);
      }
      // Skipping super.doOKAction keeps the dialog open so the user can correct the input. A null
      // message leaves no error text.
      return;
    }
    super.doOKAction();
  }

  /**
   * Applies the configurable without closing the dialog and remembers that changes were applied,
   * so that the Cancel button turns into Close.
   */
  protected class MyApplyAction extends ApplyAction {
    protected MyApplyAction() {
      super(PhpSingleConfigurableEditor.this);
    }

    public void actionPerformed(final ActionEvent e) {
      // The inherited flag blocks re-entry, so a second trigger while applying is ignored; the
      // finally block always clears it.
      if (myPerformAction) return;
      try {
        myPerformAction = true;
        // If nothing was modified, nothing is applied, and both the flag and the Cancel button
        // text stay as they were.
        if (getConfigurable().isModified()) {
          getConfigurable().apply();
          myChangesWereApplied = true;
          setCancelButtonText(CommonBundle.getCloseButtonText());
        }
      }
      catch (ConfigurationException ex) {
        final String message = ex.getMessage();
        if (message != null) {
          setErrorText(message);
        }
      }
      finally {
        myPerformAction = false;
      }
    }
  }
}
