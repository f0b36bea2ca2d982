/*
 * Settings dialog for one configurable that also saves to disk. OK applies and then saves
 * everything, and Apply applies without closing. Cancel still saves when Apply has already changed
 * something.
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

public class PhpSingleConfigurableEditor extends SingleConfigurableEditor {

  private boolean myChangesWereApplied;

  public PhpSingleConfigurableEditor(final Project project, final Configurable configurable) {
    super(project, configurable);
  }

  @Override
  protected void doOKAction() {
    try {
      Configurable configurable = getConfigurable();
      // A ConfigurationException skips super.doOKAction, so the dialog stays open and shows the
      // message if there is one.
      configurable.apply();
      ApplicationManager.getApplication().saveAll();
    }
    catch (ConfigurationException ex) {
      if (ex.getMessage() != null) {
        setErrorText(ex.getMessage());
      }
      return;
    }
    super.doOKAction();
  }

  @Override
  protected Action[] createActions() {
    // A help button is added only when the configurable names a help topic.
    if (getConfigurable().getHelpTopic() != null) {
      return new Action[]{getOKAction(), getCancelAction(), new MyApplyAction(), getHelpAction()};
    }
    else {
      return new Action[]{getOKAction(), getCancelAction(), new MyApplyAction()};
    }
  }

  @Override
  public void doCancelAction() {
    // Changes applied earlier are not undone by Cancel, so they are saved here too.
    if (myChangesWereApplied) {
      ApplicationManager.getApplication().saveAll();
    }
    super.doCancelAction();
  }

  protected class MyApplyAction extends ApplyAction {
    protected MyApplyAction() {
      super(PhpSingleConfigurableEditor.this);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // Guards against re-entry while an apply runs; the finally block clears the flag even when
      // apply throws.
      if (myPerformAction) return;
      try {
        myPerformAction = true;
        // An unchanged form applies nothing and leaves the flag unset.
        if (getConfigurable().isModified()) {
          getConfigurable().apply();
          myChangesWereApplied = true;
          // After an apply, Cancel no longer undoes anything, so its button reads Close.
          setCancelButtonText(CommonBundle.getCloseButtonText());
        }
      }
      catch (ConfigurationException ex) {
        if (ex.getMessage() != null) {
          setErrorText(ex.getMessage());
        }
      }
      finally {
        myPerformAction = false;
      }
    }
  }
}
