/*
 * Maps four check boxes to composer validate flags and back. setCommandLineOptions sets the boxes
 * from an option string, and getCommandLineOptions rebuilds a string from them. A round trip
 * therefore keeps these four flags plus the fixed base options and drops any other options.
 * setupUI must run before init, which asks createCenterPanel for the panel that setupUI built.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerValidateDialog extends DialogWrapper {

  private JPanel myMainPanel;
  private JBCheckBox myDependenciesCheckBox;
  private JBCheckBox myPublishCheckBox;
  private JBCheckBox myLockCheckBox;
  private JBCheckBox myVersionsCheckBox;

  protected ComposerValidateDialog(@Nullable Project project) {
    super(project);
    // init() calls createCenterPanel, which returns myMainPanel; building the UI after init would
    // hand the dialog a null panel.
    setupUI();
    setTitle("Validation Settings");
    setOKButtonText("Validate");
    init();
    pack();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }


  /**
   * Matching uses contains, so a flag counts if it appears anywhere in the string. The versions
   * and dependencies boxes are checked when their flag is present, while the lock and publish
   * boxes are checked when their flag is absent. For "--no-check-lock --with-dependencies",
   * versions is off, lock off, publish on and dependencies on.
   */
  public void setCommandLineOptions(String options) {
    options = StringUtil.notNullize(options);
    myVersionsCheckBox.setSelected(options.contains("--no-check-all"));
    myLockCheckBox.setSelected(!options.contains("--no-check-lock"));
    myPublishCheckBox.setSelected(!options.contains("--no-check-publish"));
    myDependenciesCheckBox.setSelected(options.contains("--with-dependencies"));
  }

  @NotNull
  public String getCommandLineOptions() {
    // Every result starts with these three options. From a null input the boxes stay in their
    // default state (versions off, lock on, publish on, dependencies off), so nothing is appended
    // and the result is just "--no-interaction --ansi --verbose".
    StringBuilder sb = new StringBuilder("--no-interaction --ansi --verbose");
    if (myVersionsCheckBox.isSelected()) {
      sb.append(" --no-check-all");
    }
    if (!myLockCheckBox.isSelected()) {
      sb.append(" --no-check-lock");
    }
    if (!myPublishCheckBox.isSelected()) {
      sb.append(" --no-check-publish");
    }
    if (myDependenciesCheckBox.isSelected()) {
      sb.append(" --with-dependencies");
    }
    return sb.toString();
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    // DialogWrapper remembers the dialog's size and position under this key between openings.
    return "ComposerValidateDialog";
  }

  // builds the check box column of the form
  private void setupUI() {
    myMainPanel = new JPanel();
    // The grid has five rows in one column: the four check boxes fill rows 0 to 3 and a spacer
    // sits in row 4 below them.
    myMainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myVersionsCheckBox = new JBCheckBox();
    myVersionsCheckBox.setText("Allow unbound version constraints");
    myMainPanel.add(myVersionsCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myLockCheckBox = new JBCheckBox();
    myLockCheckBox.setText("Check if composer.lock is up-to-date");
    myMainPanel.add(myLockCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myPublishCheckBox = new JBCheckBox();
    myPublishCheckBox.setText("Check if the package is Packagist-ready");
    myMainPanel.add(myPublishCheckBox, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myDependenciesCheckBox = new JBCheckBox();
    myDependenciesCheckBox.setText("Validate package dependencies");
    myMainPanel.add(myDependenciesCheckBox, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myMainPanel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6, null, null, null));
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
