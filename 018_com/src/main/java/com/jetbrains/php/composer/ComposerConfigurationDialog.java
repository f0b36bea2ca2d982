/*
 * Dialog that edits Composer settings through a ComposerPathForm. The constructor builds the
 * layout, which creates the form and loads it from the given service. It sets the first OK state
 * from the service, then calls init and pack. After that, each change the form reports sets the OK
 * state again from the form's validation. On OK, the form is written into the ComposerDataService
 * looked up for the project again, not into the stored service.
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

  private final Project myProject;
  private ComposerPathForm myForm;
  private JPanel myMainPanel;
  private final ComposerDataService myService;
  private final boolean myShowConfigPath;

  protected ComposerConfigurationDialog(@NotNull final Project project, final ComposerDataService service, final boolean showConfigPath) {
    super(project);
    myProject = project;
    myService = service;
    myShowConfigPath = showConfigPath;
    // Must run before init, because createCenterPanel returns myMainPanel and this call sets it.
    $$$setupUI$$$();
    setTitle(PhpBundle.message("framework.composer.init.dialog.title.composer.settings"));
    // The first OK state comes from the stored service rather than from the form; from the first
    // form change on, it follows validate.
    setOKActionEnabled(myService.isPharWellConfigured());
    init();
    pack();
  }

  private void createUIComponents() {
    // OK is enabled only when validate returns null, meaning no error was found.
    myForm = new ComposerPathForm(myProject, new Runnable() {
      @Override
      public void run() {
        setOKActionEnabled(myForm.validate() == null);
      }
    }, myShowConfigPath);
    myForm.reset(myService);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Nullable
  protected String getDimensionServiceKey() {
    return "ComposerInitDialogKey";
  }

  @Override
  protected void doOKAction() {
    // The superclass closes the dialog first; the settings are applied afterwards.
    super.doOKAction();
    ComposerDataService service = ComposerDataService.getInstance(myProject);
    myForm.apply(service);
  }

  @NonNls
  @Nullable
  @Override
  protected String getHelpId() {
    return "composer.settings.dialog";
  }

  // Builds the layout: the path form inside a padded grid panel
  private void $$$setupUI$$$() {
    // The form must exist before its root component is added to the holder panel below.
    createUIComponents();
    JPanel panel = new JPanel();
    myMainPanel = panel;
    panel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    Container container = new JPanel();
    container.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(container, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 1, null, null, null));
    container.add(myForm.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
