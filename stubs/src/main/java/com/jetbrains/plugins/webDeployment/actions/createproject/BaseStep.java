// Stand-in for the deployment plugin's BaseStep: a page of the "new project from a server" wizard over its model.
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public abstract class BaseStep extends AbstractWizardStepEx {
  protected final CreateProjectModel myModel;
  private JPanel myComponent;

  protected BaseStep(String title, CreateProjectModel model) {
    super(title);
    myModel = model;
  }

  @Override
  public JComponent getComponent() {
    if (myComponent == null) {
      myComponent = new JPanel(new BorderLayout());
      JComponent inner = getInnerComponent();
      if (inner != null) myComponent.add(inner, BorderLayout.CENTER);
    }
    return myComponent;
  }

  public abstract JComponent getInnerComponent();

  public abstract void doInit();

  @NotNull
  protected abstract String getSummaryText();
}
