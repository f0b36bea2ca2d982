/*
 * Dialog that edits Composer settings through a ComposerPathForm, which can also show an execution
 * panel when asked. The constructor builds the layout, creating the form and filling it with
 * resetOrGuessDefaults from the given service. It sets the OK state from the form's own
 * validation, then calls init and pack. Every later change the form reports sets OK again from
 * validate. On OK, the form is applied to the project's ComposerDataService, which is looked up
 * again rather than taken from the stored field.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.PhpBundle;

import java.awt.Container;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerConfigurationDialog extends DialogWrapper {
  @NotNull private final Project myProject;
  private ComposerPathForm myForm;
  private JPanel myMainPanel;
  private final ComposerDataService myService;
  private final boolean myShowConfigPath;
  private final boolean myShowExecutionPanel;

  public ComposerConfigurationDialog(@NotNull final Project project,
                                     ComposerDataService service,
                                     boolean showConfigPath,
                                     boolean showExecutionPanel) {
    super(project);
    myProject = project;
    myService = service;
    myShowConfigPath = showConfigPath;
    myShowExecutionPanel = showExecutionPanel;
    // Must run before init, because createCenterPanel returns myMainPanel and this call sets it.
    setupUI();
    setTitle(PhpBundle.message("framework.composer.init.dialog.title.composer.settings"));
    // Validation runs after the form has been filled, so the first OK state matches the loaded or
    // guessed values.
    setOKActionEnabled(myForm.validate() == null);
    init();
    pack();
  }

  private void createUIComponents() {
    // The lambda reads the myForm field when it runs, not when it is created, so it sees the form
    // assigned here.
    myForm = new ComposerPathForm(myProject, () -> setOKActionEnabled(myForm.validate() == null),
                                  myShowConfigPath, myShowExecutionPanel, true);
    myForm.resetOrGuessDefaults(myService);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    return "ComposerInitDialogKey";
  }

  @Override
  protected void doOKAction() {
    // The superclass closes the dialog first; the form's values are written afterwards.
    super.doOKAction();
    ComposerDataService dataService = ComposerDataService.getInstance(myProject);
    myForm.apply(dataService);
  }

  @NonNls
  @Nullable
  @Override
  protected String getHelpId() {
    return "composer.settings.dialog";
  }

  // Creates the form and wraps its root component into the padded main panel.
  private void setupUI() {
    // The form must exist before its root component is added to the holder panel below.
    createUIComponents();
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    Container formHolder = new JPanel();
    formHolder.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(formHolder, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 1, null, null, null));
    formHolder.add(myForm.getRootComponent(), new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
  }

  /**
   * Returns the same outer panel that createCenterPanel returns.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
