/*
 * Shows the dialog for introducing a PHP variable, built in code as a panel with a titled
 * "Introduce Method" box holding an Embeding and a Concatenation radio button above a vertical
 * spacer. The constructor builds the form and hides the box; setData must then be called, and it
 * shows the box and selects Embeding only when embedding is allowed, then finishes with init().
 * isEmbedVariable reports the choice, and replace-all-occurrences starts unchecked.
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
  private JRadioButton myEmbedingRadioButton;
  private JRadioButton myConcatenationRadioButton;
  /**
   * Box holding both radio buttons; it stays hidden and unfocusable unless setData is called with
   * embedding allowed.
   */
  private JPanel myIntroduceMethodPanel;
  private JPanel myCenterPanel;

  public PhpIntroduceVariableDialog(Project project) {
    super(project);
    // Must run first, because it creates every component the next lines and the other methods use.
    setupUI();
    myIntroduceMethodPanel.setVisible(false);
    myIntroduceMethodPanel.setFocusable(false);
  }

  @Override
  protected String getHelpId() {
    return "refactoring.introduceVariable";
  }

  public String getTitle() {
    return PhpBundle.message("refactoring.extract.variable.name");
  }

  @Override
  public void setData(int occurrencesCount,
                      @NotNull String[] nameSuggestions,
                      @NotNull PhpIntroduceBasePresenter.DisplayHandler displayHandler,
                      boolean allowEmbeding) {
    super.setData(occurrencesCount, nameSuggestions, displayHandler);
    // When embedding is not allowed, neither button gets selected and the box stays hidden, so
    // isEmbedVariable returns false.
    if (allowEmbeding) {
      myEmbedingRadioButton.setSelected(true);
      myIntroduceMethodPanel.setVisible(true);
    }

    // Runs after the embedding choice is applied, so each call of setData ends the setup.
    init();
  }

  @Override
  protected JPanel createCenterPanel() {
    // The same panel that getRootComponent returns, built by setupUI.
    return myCenterPanel;
  }

  @Override
  protected boolean isReplaceAllOccurrencesByDefault() {
    // The replace-all-occurrences option starts unchecked in this dialog.
    return false;
  }

  public boolean isEmbedVariable() {
    // With the box hidden this is false, since nothing selected Embeding.
    return myEmbedingRadioButton.isSelected();
  }

  // Builds the form: the embedding/concatenation choice panel above a vertical spacer.
  private void setupUI() {
    myCenterPanel = new JPanel();
    // Two rows and one column: row 0 holds the choice box, row 1 the spacer.
    myCenterPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myIntroduceMethodPanel = new JPanel();
    // Row 0 holds Embeding and row 1 holds Concatenation.
    myIntroduceMethodPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myIntroduceMethodPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myCenterPanel.add(myIntroduceMethodPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myIntroduceMethodPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Introduce Method", TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    myEmbedingRadioButton = new JRadioButton();
    myEmbedingRadioButton.setText("Embeding");
    myEmbedingRadioButton.setMnemonic('E');
    myEmbedingRadioButton.setDisplayedMnemonicIndex(0);
    myIntroduceMethodPanel.add(myEmbedingRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myConcatenationRadioButton = new JRadioButton();
    myConcatenationRadioButton.setSelected(false);
    myConcatenationRadioButton.setText("Concatenation");
    myConcatenationRadioButton.setMnemonic('C');
    myConcatenationRadioButton.setDisplayedMnemonicIndex(0);
    myIntroduceMethodPanel.add(myConcatenationRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    // The spacer grows vertically, so the choice box stays at the top of the panel.
    myCenterPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
        1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final ButtonGroup buttonGroup;
    // Groups the buttons so that selecting one clears the other.
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myConcatenationRadioButton);
    buttonGroup.add(myConcatenationRadioButton);
    buttonGroup.add(myEmbedingRadioButton);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myCenterPanel;
  }
}
