/*
 * Swing dialog for the introduce-field refactoring, built on the base introduce dialog, with radio
 * groups for field visibility, the place the field is initialised and an
 * embedding-versus-concatenation choice. The constructor builds the components through setupUI and
 * preselects Concatenation. setData then selects public, shows or hides options according to the
 * caller's flags, may attach a listener to the inherited replace-occurrences check box, and calls
 * init last. The getters map button states to PhpModifier.Access, InitPlace and booleans, and
 * dispose detaches the listener if one was added.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.project.Project;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDialog;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the PhpIntroduceFieldDisplay: input arrives through setData, and the user's choices are
 * read back through getAccess, getInitPlace, isStatic and isEmbedVariable.
 */
public class PhpIntroduceFieldDialog extends PhpIntroduceBaseDialog implements PhpIntroduceFieldDisplay {
  /**
   * Root panel created in setupUI; it serves both as the dialog's center panel and as the value of
   * getRootComponent.
   */
  private JPanel myCenterPanel;
  private JRadioButton myPublicRadioButton;
  private JRadioButton myProtectedRadioButton;
  private JRadioButton myPrivateRadioButton;
  private JRadioButton myCurrentMethodRadioButton;
  private JRadioButton myFieldDeclarationRadioButton;
  private JRadioButton myClassConstructorRadioButton;
  /**
   * Paired with Concatenation in its own button group; isEmbedVariable reports this button's
   * state.
   */
  private JRadioButton myEmbedingRadioButton;
  private JRadioButton myConcatenationRadioButton;
  /**
   * Container of the Embeding/Concatenation pair, visible only when setData receives
   * allowIntroduceMethodPanel true.
   */
  private JPanel myIntroduceMethodPanel;
  /**
   * Non-null only after setData adds the replace-occurrences listener. dispose uses the null check
   * so that it removes only what was added.
   */
  private ItemListener myReplaceOccurrencesItemListener;

  /**
   * Decided by the caller in setData and passed through unchanged to isStatic.
   */
  private boolean myIsStatic;

  public PhpIntroduceFieldDialog(Project project) {
    super(project);

    // setupUI creates every button, so it must run before the setFocusable and setSelected calls
    // that follow.
    setupUI();

    // All radio buttons are left out of keyboard focus traversal.
    myPublicRadioButton.setFocusable(false);
    myProtectedRadioButton.setFocusable(false);
    myPrivateRadioButton.setFocusable(false);

    myCurrentMethodRadioButton.setFocusable(false);
    myFieldDeclarationRadioButton.setFocusable(false);
    myClassConstructorRadioButton.setFocusable(false);

    myEmbedingRadioButton.setFocusable(false);
    myConcatenationRadioButton.setFocusable(false);

    // Concatenation starts selected, so isEmbedVariable stays false unless setData shows the panel
    // and picks Embeding.
    myConcatenationRadioButton.setSelected(true);
  }

  @Override
  protected String getHelpId() {
    return PhpBundle.message("refactoring.introduce.field.help.id");
  }

  @Override
  public String getTitle() {
    return PhpBundle.message("refactoring.introduce.field.name");
  }

  @Override
  protected JPanel createCenterPanel() {
    return myCenterPanel;
  }

  @Override
  protected void dispose() {
    // The listener is taken off the inherited check box before the base dispose, so the check box
    // no longer refers to this dialog.
    if (myReplaceOccurrencesItemListener != null) {
      myReplaceOccurrencesCheckBox.removeItemListener(myReplaceOccurrencesItemListener);
    }

    super.dispose();
  }

  @Override
  protected boolean isReplaceAllOccurrencesByDefault() {
    return false;
  }

  @Override
  public PhpModifier.Access getAccess() {
    // Only public and protected are tested; any other state, including no selection at all, yields
    // PRIVATE.
    if (myPublicRadioButton.isSelected()) {
      return PhpModifier.Access.PUBLIC;
    }
    else if (myProtectedRadioButton.isSelected()) {
      return PhpModifier.Access.PROTECTED;
    }
    else {
      return PhpModifier.Access.PRIVATE;
    }
  }

  @Override
  public void setData(int expressionOccurrences,
                      @NotNull String[] suggestedNames,
                      @NotNull PhpIntroduceBasePresenter.DisplayHandler handler,
                      boolean allowInitInFieldDeclaration,
                      boolean allowInitInConstructor,
                      boolean allowInitInMethodIfAll,
                      boolean allowIntroduceMethodPanel,
                      boolean isMethodConstructor,
                      boolean isStatic) {
    super.setData(expressionOccurrences, suggestedNames, handler);

    myIsStatic = isStatic;

    // Public is always the preselected visibility; no stored preference is consulted.
    myPublicRadioButton.setSelected(true);

    // Embeding becomes the default only when the panel is visible; with the panel hidden,
    // Concatenation stays selected.
    if (allowIntroduceMethodPanel) {
      myIntroduceMethodPanel.setVisible(true);
      myEmbedingRadioButton.setSelected(true);
    }
    else {
      myIntroduceMethodPanel.setVisible(false);
    }

    // If initialising in the field declaration is not allowed, that button is hidden and Current
    // method is selected instead, so the starting choice is always a visible button.
    if (allowInitInFieldDeclaration) {
      myFieldDeclarationRadioButton.setVisible(true);
      myFieldDeclarationRadioButton.setSelected(true);
    }
    else {
      myFieldDeclarationRadioButton.setVisible(false);
      myCurrentMethodRadioButton.setSelected(true);
    }

    // Constructor initialisation is shown or hidden but never preselected.
    myClassConstructorRadioButton.setVisible(allowInitInConstructor);

    // Current method is restricted only when it is not allowed together with replace-all and the
    // method is not a constructor. In every other case, no listener is attached.
    if (!allowInitInMethodIfAll && !isMethodConstructor) {
      myReplaceOccurrencesItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Checking replace-all disables Current method and, if it was selected, moves the choice
          // to Field declaration when that is visible, otherwise to Class constructor. For
          // example, with the field-declaration button hidden and Current method selected,
          // checking the box makes getInitPlace return CONSTRUCTOR.
          if (myReplaceOccurrencesCheckBox.isSelected()) {
            myCurrentMethodRadioButton.setEnabled(false);

            if (myCurrentMethodRadioButton.isSelected()) {
              if (myFieldDeclarationRadioButton.isVisible()) {
                myFieldDeclarationRadioButton.setSelected(true);
              }
              else {
                myClassConstructorRadioButton.setSelected(true);
              }
            }
          }
          else {
            // Unchecking only re-enables Current method; the selection moved earlier is not
            // restored.
            myCurrentMethodRadioButton.setEnabled(true);
          }
        }
      };

      myReplaceOccurrencesCheckBox.addItemListener(myReplaceOccurrencesItemListener);
    }

    // init is called only after all the visibility and selection changes above.
    init();
  }

  @Override
  public PhpIntroduceFieldSettings.InitPlace getInitPlace() {
    // CONSTRUCTOR is the fallback whenever neither of the first two init-place buttons is
    // selected.
    if (myCurrentMethodRadioButton.isSelected()) {
      return PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD;
    }
    else if (myFieldDeclarationRadioButton.isSelected()) {
      return PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION;
    }
    else {
      return PhpIntroduceFieldSettings.InitPlace.CONSTRUCTOR;
    }
  }

  @Override
  public boolean isStatic() {
    return myIsStatic;
  }

  @Override
  public boolean isEmbedVariable() {
    // Reads the button state directly, so the result is false whenever Concatenation is selected.
    return myEmbedingRadioButton.isSelected();
  }

  /**
   * Builds the dialog's component tree.
   */
  private void setupUI() {
    // Root layout of three rows in one column: the Initialize in and Visibility groups side by
    // side, then the Introduce Method group, then a growing spacer.
    myCenterPanel = new JPanel();
    myCenterPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myCenterPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                                                  null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    // Each titled group puts its buttons one per row and ends with a vertical spacer that absorbs
    // extra height.
    panel2.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Initialize in", 0, 0, null, null));
    myCurrentMethodRadioButton = new JRadioButton();
    myCurrentMethodRadioButton.setText("Current method");
    myCurrentMethodRadioButton.setMnemonic('T');
    // The displayed mnemonic index picks the underlined character. Index 6 of "Current method" is
    // the t, matching mnemonic T.
    myCurrentMethodRadioButton.setDisplayedMnemonicIndex(6);
    myCurrentMethodRadioButton.setSelected(false);
    panel2.add(myCurrentMethodRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                               GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                               GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myFieldDeclarationRadioButton = new JRadioButton();
    myFieldDeclarationRadioButton.setText("Field declaration");
    myFieldDeclarationRadioButton.setMnemonic('D');
    // Index 6 of "Field declaration" is the d starting the second word, matching D.
    myFieldDeclarationRadioButton.setDisplayedMnemonicIndex(6);
    panel2.add(myFieldDeclarationRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                  GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myClassConstructorRadioButton = new JRadioButton();
    myClassConstructorRadioButton.setText("Class constructor");
    myClassConstructorRadioButton.setMnemonic('S');
    // Index 4 of "Class constructor" is the second s, matching S.
    myClassConstructorRadioButton.setDisplayedMnemonicIndex(4);
    panel2.add(myClassConstructorRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                  GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel3.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel3.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Visibility", 0, 0, null, null));
    myPublicRadioButton = new JRadioButton();
    myPublicRadioButton.setText("public");
    myPublicRadioButton.setMnemonic('U');
    // Index 1 of "public" is the u. protected and private use index 2, which gives the o and the
    // i.
    myPublicRadioButton.setDisplayedMnemonicIndex(1);
    panel3.add(myPublicRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myProtectedRadioButton = new JRadioButton();
    myProtectedRadioButton.setText("protected");
    myProtectedRadioButton.setMnemonic('O');
    myProtectedRadioButton.setDisplayedMnemonicIndex(2);
    panel3.add(myProtectedRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPrivateRadioButton = new JRadioButton();
    myPrivateRadioButton.setText("private");
    myPrivateRadioButton.setMnemonic('I');
    myPrivateRadioButton.setDisplayedMnemonicIndex(2);
    panel3.add(myPrivateRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                         GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                         GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    panel3.add(spacer2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myIntroduceMethodPanel = new JPanel();
    myIntroduceMethodPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myIntroduceMethodPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myCenterPanel.add(myIntroduceMethodPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                  GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null,
                                                                  null, null));
    myIntroduceMethodPanel.setBorder(
      IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Introduce Method", 0, 0, null, null));
    myEmbedingRadioButton = new JRadioButton();
    myEmbedingRadioButton.setText("Embeding");
    myEmbedingRadioButton.setMnemonic('E');
    // Index 0 underlines the first letter: E here and C for Concatenation.
    myEmbedingRadioButton.setDisplayedMnemonicIndex(0);
    myIntroduceMethodPanel.add(myEmbedingRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                          GridConstraints.FILL_NONE,
                                                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myConcatenationRadioButton = new JRadioButton();
    myConcatenationRadioButton.setText("Concatenation");
    myConcatenationRadioButton.setMnemonic('C');
    myConcatenationRadioButton.setDisplayedMnemonicIndex(0);
    myIntroduceMethodPanel.add(myConcatenationRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                               GridConstraints.FILL_NONE,
                                                                               GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                               GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                               GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer3 = new Spacer();
    // The bottom spacer can grow, so the groups stay at the top when the dialog is taller.
    myCenterPanel.add(spacer3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                   null));
    // The ButtonGroups make each set exclusive: at most one selected button among Concatenation
    // and Embeding, among the three init places, and among the three visibilities.
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myConcatenationRadioButton);
    buttonGroup.add(myEmbedingRadioButton);
    final ButtonGroup buttonGroup1;
    buttonGroup1 = new ButtonGroup();
    buttonGroup1.add(myCurrentMethodRadioButton);
    buttonGroup1.add(myCurrentMethodRadioButton);
    buttonGroup1.add(myFieldDeclarationRadioButton);
    buttonGroup1.add(myClassConstructorRadioButton);
    final ButtonGroup buttonGroup2;
    buttonGroup2 = new ButtonGroup();
    buttonGroup2.add(myPublicRadioButton);
    buttonGroup2.add(myPublicRadioButton);
    buttonGroup2.add(myProtectedRadioButton);
    buttonGroup2.add(myPrivateRadioButton);
  }

  public JComponent getRootComponent() {
    // Returns the same panel that createCenterPanel supplies to the dialog.
    return myCenterPanel;
  }
}
