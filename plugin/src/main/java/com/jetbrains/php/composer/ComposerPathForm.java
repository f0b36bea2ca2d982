/*
 * Combines a composer.json settings sub-form and a Composer execution sub-form into one panel,
 * checks both, and shows the first problem in a warning label at the bottom. The constructor
 * builds the layout first through setupUI, which also creates both sub-forms; only after that does
 * it attach the listeners that re-run validation when either sub-form changes. isModified, apply,
 * reset and resetOrGuessDefaults pass the same ComposerDataService to both sub-forms, execution
 * form first. Static helpers check a composer.phar path or a Composer executable path typed into a
 * browse field.
 */
package com.jetbrains.php.composer;

import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory.PlainSmallWithIndent;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.Insets;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerPathForm {
  @NotNull
  private final Project myProject;
  @Nullable
  private final Runnable myValidationListener;
  private JPanel myMainPanel;
  private final boolean myShowJsonForm;
  private ComposerJsonForm myJsonForm;
  private final boolean myShowExecutionForm;
  private final boolean myShowDownloadOption;
  private JPanel myExecutionPanel;
  private ComposerExecutionForm myExecutionForm;
  private JLabel myErrorLabel;

  /**
   * Shows the execution section and the download option.
   */
  public ComposerPathForm(@NotNull Project project, @Nullable Runnable validationListener, boolean showConfig) {
    this(project, validationListener, showConfig, true, true);
  }

  public ComposerPathForm(@NotNull Project project,
                          @Nullable Runnable validationListener,
                          boolean showConfig,
                          boolean showExecution,
                          boolean showDownloadOption) {
    myProject = project;
    myValidationListener = validationListener;
    myShowJsonForm = showConfig;
    myShowExecutionForm = showExecution;
    myShowDownloadOption = showDownloadOption;
    // Must run before any use of myErrorLabel, myExecutionForm or myJsonForm, because setupUI
    // calls createUIComponents and creates the label; those fields are null until it returns.
    setupUI();
    myErrorLabel.setVisible(true);
    myErrorLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.MINI));
    myErrorLabel.setIcon(UIUtil.getBalloonWarningIcon());

    // Replaces the placeholder text "Label" that setupUI gave the label, and hides the label when
    // there is nothing to report.
    validatePaths();
    // Execution data changes only refresh the label here; the external listener was already handed
    // to the execution form in createUIComponents.
    myExecutionForm.addDataListener(this::validatePaths);
    final DocumentAdapter documentAdapter = new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        validatePaths();
        // The caller may pass no listener, so a null check is needed before running it.
        if (validationListener != null) {
          validationListener.run();
        }
      }
    };
    myJsonForm.setChangeListener(documentAdapter);
    // The titled "Execution" border is removed unless both sections are shown.
    if (!myShowJsonForm || !myShowExecutionForm) {
      myExecutionPanel.setBorder(null);
    }
  }

  /**
   * Called from setupUI, so it reads the show flags after the constructor has already stored them.
   */
  private void createUIComponents() {
    myExecutionForm = new ComposerExecutionForm(myProject, myValidationListener, myShowExecutionForm, myShowDownloadOption);
    myJsonForm = new ComposerJsonForm(myProject, myShowJsonForm);
  }

  /**
   * A null result from validate clears the text and hides the label; otherwise the label shows the
   * message.
   */
  private void validatePaths() {
    final ValidationInfo validationInfo = validate();
    myErrorLabel.setText(validationInfo != null ? validationInfo.message : "");
    myErrorLabel.setVisible(validationInfo != null);
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  /**
   * Returns true as soon as the execution form reports a change, so the JSON form is only asked
   * when the execution form is unchanged.
   */
  public boolean isModified(ComposerDataService service) {
    if (myExecutionForm.isModified(service)) return true;
    return myJsonForm.isModified(service);
  }

  public void apply(ComposerDataService service) {
    myExecutionForm.apply(service);
    myJsonForm.apply(service);
  }

  public void reset(ComposerDataService service) {
    myExecutionForm.reset(service);
    myJsonForm.reset(service);
  }

  /**
   * Only the execution side guesses defaults; the JSON form gets a plain reset from the same
   * service.
   */
  public void resetOrGuessDefaults(ComposerDataService service) {
    myExecutionForm.resetOrGuessDefaults(service);
    myJsonForm.reset(service);
  }

  /**
   * A JSON form error wins over an execution error. An execution error is rewrapped in a bundle
   * message, and the new ValidationInfo carries only the text, not the original component.
   */
  public ValidationInfo validate() {
    final ValidationInfo validationInfo = myJsonForm.validate();
    if (validationInfo != null) {
      return validationInfo;
    }

    final ValidationInfo executionValidationInfo = myExecutionForm.validate();
    if (executionValidationInfo != null) {
      return new ValidationInfo(
        PhpBundle.message("framework.composer.path.form.execution.validation.wrapper", executionValidationInfo.message));
    }

    return null;
  }

  /**
   * Rejects a blank path, a path that does not exist and a directory, in that order, and ties each
   * error to the field's inner component; any other existing file passes.
   */
  public static ValidationInfo validateComposerPharPath(TextFieldWithBrowseButton textFieldWithBrowseButton) {
    final String path = textFieldWithBrowseButton.getText();
    JComponent component = textFieldWithBrowseButton.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.phar"), component);
    }

    final File file = new File(path);
    if (!file.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", path), component);
    }
    if (file.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", path), component);
    }
    return null;
  }

  /**
   * A value with no '/' or '\' is treated as a command name and looked up on the search path, so
   * "composer" goes to validateExecutableFromPath. Anything with a separator, such as
   * "bin/composer", gets the same existence and directory checks as the phar path.
   */
  public static ValidationInfo validateComposerExecutablePath(TextFieldWithBrowseButton textFieldWithBrowseButton) {
    final String path = textFieldWithBrowseButton.getText();
    JComponent component = textFieldWithBrowseButton.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.executable"), component);
    }

    if (!path.contains("/") && !path.contains("\\")) {
      final String message = validateExecutableFromPath(path);
      return message == null ? null : new ValidationInfo(message, component);
    }

    final File file = new File(path);
    if (!file.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", path), component);
    }
    if (file.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", path), component);
    }
    return null;
  }

  /**
   * Returns null when the name is found on the search path; otherwise returns an HTML message.
   */
  @Nullable
  static String validateExecutableFromPath(@NotNull String path) {
    final boolean found = ScriptRunnerUtil.isExecutableInPath(path);
    if (found) {
      return null;
    }

    // The Windows and non-Windows messages differ only in naming %PATH% or $PATH.
    if (SystemInfo.isWindows) {
      return "<html>Executable '" +
             path +
             "' was not found in %PATH%. Please make sure it's there. Possible solutions:<br/>" +
             " - If you've changed the %PATH% recently, restart the IDE<br/>" +
             " - Provide the full path to executable<br/>" +
             " - Select 'composer.phar' and provide the full path to it or select 'Download composer.phar from getcomposer.org'<html>";
    }
    return "<html>Executable '" +
           path +
           "' was not found in $PATH. Please make sure it's there. Possible solutions:<br/>" +
           " - If you've changed the $PATH recently, restart the IDE<br/>" +
           " - Provide the full path to executable<br/>" +
           " - Select 'composer.phar' and provide the full path to it or select 'Download composer.phar from getcomposer.org'<html>";
  }

  /**
   * Builds a four-row, one-column grid. Row 0 holds the JSON form and row 1 the execution panel.
   * Row 2 holds a vertical spacer that takes up extra height, and row 3 holds the error label
   * anchored bottom-left.
   */
  private void setupUI() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myErrorLabel = new JLabel();
    myErrorLabel.setText("Label");
    myMainPanel.add(myErrorLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                      GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                      GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                 null, null, null));
    myExecutionPanel = new JPanel();
    myExecutionPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Records a border factory class name as a client property; the border itself is set
    // explicitly below.
    myExecutionPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(myExecutionPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          null, null, null));
    // This default titled border is cleared by the constructor when either section is hidden.
    myExecutionPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null, "Execution", TitledBorder.DEFAULT_JUSTIFICATION,
                                                                       TitledBorder.DEFAULT_POSITION, null, null));
    // The trailing arguments give an indent of 0 and tell the child to use the parent layout.
    myExecutionPanel.add(myExecutionForm.getRootComponent(),
                         new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                             null, 0, true));
    myMainPanel.add(myJsonForm.getRootComponent(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                             GridConstraints.FILL_HORIZONTAL,
                                                                             GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                             GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                             GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                             GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
  }

  /**
   * Returns the same panel as getContentPane.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

}
