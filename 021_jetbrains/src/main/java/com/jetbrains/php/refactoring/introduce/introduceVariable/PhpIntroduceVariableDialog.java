/*
 * Builds the dialog for introducing a PHP variable, adding to the shared base dialog an optional
 * panel with two mutually exclusive radio buttons, Embeding and Concatenation. The constructor
 * builds the Swing tree and hides that panel. setData then fills the base fields, shows the panel
 * and preselects Embeding only when allowed, and calls init last. createCenterPanel hands the
 * built panel to the base class, and isEmbedVariable reads the choice back, so it is false
 * whenever the panel stayed hidden.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.project.Project;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDialog;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceVariableDialog extends PhpIntroduceBaseDialog implements PhpIntroduceVariableDisplay {
  /**
   * Selected only when setData allows the panel; the constructor leaves both buttons unselected.
   */
  private JRadioButton myEmbedingRadioButton;
  private JRadioButton myConcatenationRadioButton;
  private JPanel myIntroduceMethodPanel;
  private JPanel myCenterPanel;

  public PhpIntroduceVariableDialog(Project project) {
    super(project);
    // The Swing tree must be built before the panel is touched below, since the panel fields are
    // null until $$$setupUI$$$ runs.
    $$$setupUI$$$();
    // Hidden by default; only setData with allowIntroduceMethodPanel true shows it, so other
    // callers see just the base fields.
    myIntroduceMethodPanel.setVisible(false);
    myIntroduceMethodPanel.setFocusable(false);
  }

  @Override
  protected String getHelpId() {
    return PhpBundle.message("refactoring.introduce.variable.help.id");
  }

  @Override
  public String getTitle() {
    return PhpBundle.message("refactoring.introduce.variable.name");
  }

  @Override
  public void setData(int expressionOccurrences, @NotNull String[] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler, boolean allowIntroduceMethodPanel) {
    setData(expressionOccurrences, suggestedNames, handler);
    if (allowIntroduceMethodPanel) {
      this.myEmbedingRadioButton.setSelected(true);
      this.myIntroduceMethodPanel.setVisible(true);
    }
    // Called last so the visibility and selection set above are already in place when the dialog
    // is initialised.
    init();
  }

  @Override
  protected JPanel createCenterPanel() {
    return myCenterPanel;
  }

  @Override
  protected boolean isReplaceAllOccurrencesByDefault() {
    // Returning false leaves the replace-all-occurrences option off at start.
    return false;
  }

  @Override
  public boolean isEmbedVariable() {
    // Example: with allowIntroduceMethodPanel false, no code selects Embeding, so this returns
    // false.
    return myEmbedingRadioButton.isSelected();
  }




  private void $$$setupUI$$$() {
    myCenterPanel = new JPanel();
    // Two rows and one column: row 0 holds the option panel and row 1 a spacer that takes spare
    // vertical space, keeping the panel at the top.
    myCenterPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myIntroduceMethodPanel = new JPanel();
    // Embeding sits in row 0 and Concatenation in row 1, both anchored west.
    myIntroduceMethodPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myIntroduceMethodPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myCenterPanel.add(myIntroduceMethodPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myIntroduceMethodPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Introduce Method", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    myEmbedingRadioButton = new JRadioButton();
    myEmbedingRadioButton.setText("Embeding");
    myEmbedingRadioButton.setMnemonic('E');
    myEmbedingRadioButton.setDisplayedMnemonicIndex(0);
    myIntroduceMethodPanel.add(myEmbedingRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myConcatenationRadioButton = new JRadioButton();
    myConcatenationRadioButton.setText("Concatenation");
    myConcatenationRadioButton.setMnemonic('C');
    myConcatenationRadioButton.setDisplayedMnemonicIndex(0);
    myConcatenationRadioButton.setSelected(false);
    myIntroduceMethodPanel.add(myConcatenationRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myCenterPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    // Grouping makes the radio buttons mutually exclusive, so selecting Embeding in setData clears
    // Concatenation.
    ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myConcatenationRadioButton);
    buttonGroup.add(myConcatenationRadioButton);
    buttonGroup.add(myEmbedingRadioButton);
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {return myCenterPanel;}
}
