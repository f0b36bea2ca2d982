// Stand-in for the IDE platform's SingleConfigurableEditor: a dialog that shows one settings page, titled with the page's
// name, the page reset to the stored settings when it is made.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class SingleConfigurableEditor extends DialogWrapper {
  private final Configurable myConfigurable;

  public SingleConfigurableEditor(Project project, Configurable configurable) {
    super(project);
    myConfigurable = configurable;
    setTitle(configurable.getDisplayName());
    init();
  }

  public Configurable getConfigurable() {
    return myConfigurable;
  }

  @Override
  protected JComponent createCenterPanel() {
    JComponent component = myConfigurable.createComponent();
    myConfigurable.reset();
    return component;
  }

  @Override
  protected void doOKAction() {
    try {
      if (myConfigurable.isModified()) myConfigurable.apply();
    }
    catch (ConfigurationException e) {
      setErrorText(e.getMessage());
      return;
    }
    super.doOKAction();
  }

  /** The Apply button: applies the page without closing the dialog. */
  protected static class ApplyAction extends AbstractAction {
    protected boolean myPerformAction;
    private final SingleConfigurableEditor myEditor;

    protected ApplyAction(SingleConfigurableEditor editor) {
      super("Apply");
      myEditor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (myPerformAction) return;
      try {
        myPerformAction = true;
        if (myEditor.myConfigurable.isModified()) myEditor.myConfigurable.apply();
      }
      catch (ConfigurationException ex) {
        myEditor.setErrorText(ex.getMessage());
      }
      finally {
        myPerformAction = false;
      }
    }
  }
}
