// Stand-in for the deployment plugin's ChooseWebPathStep: the wizard page where the web path on the server is chosen;
// other plugins may add controls to its extension panel.
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.CommitStepException;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class ChooseWebPathStep extends BaseStep {
  public static final Object ID = ChooseWebPathStep.class;
  private final JPanel myExtensionPanel = new JPanel(new BorderLayout());

  public ChooseWebPathStep(String title, CreateProjectModel model) {
    super(title, model);
  }

  public JPanel getExtensionPanel() {
    return myExtensionPanel;
  }

  @NotNull
  @Override
  public Object getStepId() {
    return ID;
  }

  @Override
  public Object getNextStepId() {
    return null;
  }

  @Override
  public Object getPreviousStepId() {
    return null;
  }

  @Override
  public boolean isComplete() {
    return myModel.webPath != null;
  }

  @Override
  public void commit(CommitType commitType) throws CommitStepException {
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  @Override
  public JComponent getInnerComponent() {
    return myExtensionPanel;
  }

  @Override
  public void doInit() {
  }

  @NotNull
  @Override
  public String getSummaryText() {
    return myModel.webPath == null ? "" : myModel.webPath;
  }
}
