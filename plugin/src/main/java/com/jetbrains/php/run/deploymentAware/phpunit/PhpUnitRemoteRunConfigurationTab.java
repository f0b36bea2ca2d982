/*
 * Holds the remote-only options for a PHPUnit run: whether to upload tests before the run, remove
 * them afterwards and show transfer logs, plus an optional debug server. resetFrom and applyTo map
 * each control to one settings property in both directions. update reads the scope from the shared
 * form and relabels the checkboxes. The constructor calls setupUI, which creates every component
 * field, so those fields are set before any other method can run. The tab owns the debug-server
 * combo and releases it in dispose.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpServerComboBox;

import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PhpUnitRemoteRunConfigurationTab implements Disposable {
  /**
   * These component fields are not final because setupUI assigns them after construction begins
   * rather than in their declarations.
   */
  private JCheckBox myRemoveTestFileCheckbox;
  private JCheckBox myUploadTestFileCheckbox;
  private JPanel myContentPane;
  private JCheckBox myShowTransferLogsCheckbox;
  private PhpServerComboBox myPhpServerComboBox;
  private final Project myProject;

  public PhpUnitRemoteRunConfigurationTab(Project project) {
    myProject = project;
    setupUI();
  }

  public JPanel getContentPane() {
    return myContentPane;
  }

  public void resetFrom(PhpUnitRemoteRunConfiguration.Settings params) {
    myRemoveTestFileCheckbox.setSelected(params.isDeleteTestFilesAfterRun());
    myUploadTestFileCheckbox.setSelected(params.isUploadTestFilesBeforeRun());
    myShowTransferLogsCheckbox.setSelected(params.isShowTransferLogs());
    // The debug server is restored by name, the same key getState uses to find the server for path
    // mapping.
    myPhpServerComboBox.reset(myProject, params.getDebugServerName());
  }

  public void applyTo(PhpUnitRemoteRunConfiguration.Settings params) {
    params.setDeleteTestFilesAfterRun(myRemoveTestFileCheckbox.isSelected());
    params.setUploadTestFilesBeforeRun(myUploadTestFileCheckbox.isSelected());
    params.setShowTransferLogs(myShowTransferLogsCheckbox.isSelected());
    // The stored name may be none, because the combo allows no server, and getState then maps
    // paths without a server.
    params.setDebugServerName(myPhpServerComboBox.getSelectedServerName());
  }

  public void update(PhpUnitRunConfigurationForm form) {
    // The form's state is applied to a new settings object, so the scope can be read without
    // changing the configuration's real settings before the user applies.
    PhpUnitRemoteRunConfiguration.Settings params = new PhpUnitRemoteRunConfiguration.Settings();
    form.applyEditorTo(params);
    String uploadCheckboxText;
    // Directory scope gets the directory wording; any other scope, including file or class, gets
    // the files wording.
    if (params.getScope() == PhpUnitRemoteRunConfiguration.Settings.Scope.Directory) {
      uploadCheckboxText = PhpBundle.message("phpunit.upload.test.directory");
    }
    else {
      uploadCheckboxText = PhpBundle.message("phpunit.upload.test.files");
    }
    // Replaces the initial text set in setupUI with the bundle message each time the scope
    // changes.
    myRemoveTestFileCheckbox.setText(PhpBundle.message("phpunit.remove.uploaded.files"));
    myUploadTestFileCheckbox.setText(uploadCheckboxText);
  }

  @Override
  public void dispose() {
    Disposer.dispose(myPhpServerComboBox);
  }

  /**
   * Builds the tab's components and layout.
   *
   * @noinspection ALL
   */
  private void setupUI() {
    myContentPane = new JPanel();
    // Five rows: debug server in 0, upload in 1, remove in 2, transfer logs in 3, and a growing
    // vertical spacer in 4 that pushes the rest to the top.
    myContentPane.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myRemoveTestFileCheckbox = new JCheckBox();
    myRemoveTestFileCheckbox.setText("Remove test directory after run");
    myRemoveTestFileCheckbox.setMnemonic('E');
    myRemoveTestFileCheckbox.setDisplayedMnemonicIndex(1);
    myContentPane.add(myRemoveTestFileCheckbox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                                    null, null, null));
    myShowTransferLogsCheckbox = new JCheckBox();
    myShowTransferLogsCheckbox.setText("Show transfer logs");
    myShowTransferLogsCheckbox.setMnemonic('O');
    myShowTransferLogsCheckbox.setDisplayedMnemonicIndex(2);
    myContentPane.add(myShowTransferLogsCheckbox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                      GridConstraints.SIZEPOLICY_FIXED,
                                                                      null, null, null));
    final Spacer spacer1 = new Spacer();
    myContentPane.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                   null));
    final JPanel panel1 = new JPanel();
    // One row with three columns: the label, the combo, and a spacer that grows to keep both at
    // the left.
    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myContentPane.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null,
                                                  null, null, 1));
    myPhpServerComboBox = new PhpServerComboBox();
    // Allowing no server makes the debug server optional for the run.
    myPhpServerComboBox.setAllowNoServer(true);
    panel1.add(myPhpServerComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null,
                                                        null, null));
    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("Debug server:");
    label1.setDisplayedMnemonic('D');
    label1.setDisplayedMnemonicIndex(0);
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myUploadTestFileCheckbox = new JCheckBox();
    // This placeholder text stays until update sets the scope-dependent label.
    myUploadTestFileCheckbox.setText("CheckBox");
    myContentPane.add(myUploadTestFileCheckbox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                    GridConstraints.FILL_NONE,
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                    GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // Linking the label to the combo lets its D mnemonic move focus to the combo.
    label1.setLabelFor(myPhpServerComboBox);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myContentPane;
  }
}
