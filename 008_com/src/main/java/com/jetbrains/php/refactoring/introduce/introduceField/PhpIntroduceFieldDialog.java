/*
 * Swing dialog for the introduce-field refactoring, built on the base introduce dialog, with radio
 * groups for field visibility, the place the field is initialised and an
 * embedding-versus-concatenation choice. The constructor builds the component tree and preselects
 * Concatenation. setData then restores the last visibility from PhpRefactoringSettings, shows or
 * hides options according to the caller's flags, may attach a listener to the inherited
 * replace-occurrences check box, and calls init last. The getters turn button states back into
 * enum values and booleans, doOKAction stores the chosen visibility for the next dialog, and
 * dispose detaches the listener if one was added.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.project.Project;
import com.intellij.ui.IdeBorderFactory.PlainSmallWithIndent;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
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
 * Serves as the PhpIntroduceFieldDisplay: input arrives through setData, and the user's choices
 * are read back through getAccess, getInitPlace, isStatic and isEmbedVariable.
 */
public class PhpIntroduceFieldDialog extends PhpIntroduceBaseDialog implements PhpIntroduceFieldDisplay {
  /**
   * Root panel assigned in $$$setupUI$$$ and returned both by createCenterPanel and by
   * $$$getRootComponent$$$.
   */
  private JPanel myCenterPanel;
  private JRadioButton myPublicRadioButton;
  private JRadioButton myProtectedRadioButton;
  private JRadioButton myPrivateRadioButton;
  private JRadioButton myCurrentMethodRadioButton;
  private JRadioButton myFieldDeclarationRadioButton;
  private JRadioButton myClassConstructorRadioButton;
  /**
   * Forms a two-button group with Concatenation; isEmbedVariable reports this button's state.
   */
  private JRadioButton myEmbedingRadioButton;
  private JRadioButton myConcatenationRadioButton;
  /**
   * Container of the Embeding/Concatenation pair; setData hides it unless
   * allowIntroduceMethodPanel is true.
   */
  private JPanel myIntroduceMethodPanel;

  /**
   * Assigned only when setData attaches the replace-occurrences listener. dispose checks it for
   * null so that it removes only a listener that was actually added.
   */
  private ItemListener myReplaceOccurrencesItemListener;
  /**
   * Copied from setData and returned unchanged by isStatic; no control in the dialog changes it.
   */
  private boolean myIsStatic;

  public PhpIntroduceFieldDialog(Project project) {
    super(project);
    // The buttons are null until $$$setupUI$$$ assigns them, so this call must come before the
    // setFocusable and setSelected calls below.
    $$$setupUI$$$();

    // All radio buttons are dropped from keyboard focus traversal.
    myPublicRadioButton.setFocusable(false);
    myProtectedRadioButton.setFocusable(false);
    myPrivateRadioButton.setFocusable(false);

    myCurrentMethodRadioButton.setFocusable(false);
    myFieldDeclarationRadioButton.setFocusable(false);
    myClassConstructorRadioButton.setFocusable(false);

    myEmbedingRadioButton.setFocusable(false);
    myConcatenationRadioButton.setFocusable(false);

    // Concatenation is the starting choice. setData switches to Embeding only when the
    // introduce-method panel is shown, so a hidden panel leaves isEmbedVariable false.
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
    // The listener is removed from the inherited check box before the base dispose, so the check
    // box no longer refers to this dialog's handler.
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
    // Only public and protected are tested, and every other state maps to PRIVATE. So if no
    // visibility button is selected, for example when the stored default matched no switch case,
    // the result is PRIVATE.
    if (myPublicRadioButton.isSelected()) {
      return PhpModifier.Access.PUBLIC;
    }
    else if (myProtectedRadioButton.isSelected()) {
      return PhpModifier.Access.PROTECTED;
    }
    return PhpModifier.Access.PRIVATE;
  }

  @Override
  public void setData(int expressionOccurrences, @NotNull String[] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler,
                      boolean allowInitInFieldDeclaration, boolean allowInitInConstructor,
                      boolean allowInitInMethodIfAll, boolean allowIntroduceMethodPanel, boolean isMethodConstructor,
                      boolean isStatic, boolean replaceReferences) {

    super.setData(expressionOccurrences, suggestedNames, handler);
    myIsStatic = isStatic;

    // The last confirmed visibility is read from the shared refactoring settings, and doOKAction
    // writes it back. Choosing protected once therefore makes protected the preselection next
    // time.
    PhpModifier.Access defaultVisibility = PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY;
    switch (defaultVisibility) {
      case PUBLIC:
        myPublicRadioButton.setSelected(true);
        break;
      case PROTECTED:
        myProtectedRadioButton.setSelected(true);
        break;
      case PRIVATE:
        myPrivateRadioButton.setSelected(true);
        break;
      // Any other value leaves every visibility button unselected, and getAccess then falls back
      // to PRIVATE.
      default:
        break;
    }


    // Embeding is preselected only when the panel is shown; otherwise Concatenation from the
    // constructor stays selected.
    if (allowIntroduceMethodPanel) {
      myIntroduceMethodPanel.setVisible(true);
      myEmbedingRadioButton.setSelected(true);
    }
    else {
      myIntroduceMethodPanel.setVisible(false);
    }

    // When initialising in the field declaration is not allowed, that button is hidden and Current
    // method becomes the default, so the starting choice is never a hidden button.
    if (allowInitInFieldDeclaration) {
      myFieldDeclarationRadioButton.setVisible(true);
      myFieldDeclarationRadioButton.setSelected(true);
    }
    else {
      myFieldDeclarationRadioButton.setVisible(false);
      myCurrentMethodRadioButton.setSelected(true);
    }

    // Constructor initialisation is only shown or hidden here; it is never preselected.
    myClassConstructorRadioButton.setVisible(allowInitInConstructor);

    // The listener is needed only when initialising in the current method is not allowed together
    // with replace-all and the current method is not a constructor. In every other case, Current
    // method stays usable whatever the check box says.
    if (!allowInitInMethodIfAll && !isMethodConstructor) {
      myReplaceOccurrencesItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // While replace-all is checked, Current method is disabled, and a selection on it moves
          // to Field declaration if that button is visible, else to Class constructor. Unchecking
          // enables Current method again without restoring the earlier selection.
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
            myCurrentMethodRadioButton.setEnabled(true);
          }
        }
      };

      // The listener is attached before the forced selection below. If checking the box there
      // changes its state, the listener fires and disables Current method at once.
      myReplaceOccurrencesCheckBox.addItemListener(myReplaceOccurrencesItemListener);
    }

    // When references must be replaced, the check box is forced on and disabled, so the user
    // cannot turn replacement off.
    if (replaceReferences) {
      myReplaceOccurrencesCheckBox.setSelected(true);
      myReplaceOccurrencesCheckBox.setEnabled(false);
    }

    // init runs last, after every visibility and selection change above is in place.
    init();
  }

  @Override
  public PhpIntroduceFieldSettings.InitPlace getInitPlace() {
    // Current method and Field declaration are tested first, and any other state maps to
    // CONSTRUCTOR, so with neither of them selected the result is CONSTRUCTOR.
    if (myCurrentMethodRadioButton.isSelected()) {
      return PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD;
    }
    else if (myFieldDeclarationRadioButton.isSelected()) {
      return PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION;
    }
    return PhpIntroduceFieldSettings.InitPlace.CONSTRUCTOR;
  }

  @Override
  public boolean isStatic() {
    return myIsStatic;
  }

  @Override
  public boolean isEmbedVariable() {
    // Reads the button directly, so it is false whenever Concatenation is selected, including when
    // the panel is hidden.
    return myEmbedingRadioButton.isSelected();
  }

  @Override
  protected void doOKAction() {
    // The base OK handling runs first; the chosen visibility is then saved as the default for the
    // next dialog.
    super.doOKAction();
    PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY = getAccess();
  }

  /**
   * Builds the layout. The root has three rows: the first holds the Initialize in and Visibility
   * groups side by side, the second the Introduce Method group, and the third a spacer that takes
   * spare height. Each titled group places its buttons one per row and ends with a spacer.
   * ButtonGroups at the end make each set mutually exclusive.
   */
  private void $$$setupUI$$$() {
    final JPanel panel1 = new JPanel();
    myCenterPanel = panel1;
    panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel3.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel3.setBorder(PlainSmallWithIndent.createTitledBorder(null, "Initialize in", 0, 0, null, null));
    myCurrentMethodRadioButton = new JRadioButton();
    myCurrentMethodRadioButton.setText("Current method");
    // The displayed mnemonic index picks the underlined character. Index 6 of "Current method" is
    // the t, matching mnemonic T.
    myCurrentMethodRadioButton.setMnemonic('T');
    myCurrentMethodRadioButton.setDisplayedMnemonicIndex(6);
    myCurrentMethodRadioButton.setSelected(false);
    panel3.add(myCurrentMethodRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                               GridConstraints.SIZEPOLICY_FIXED, null,
                                                               null, null));
    myFieldDeclarationRadioButton = new JRadioButton();
    myFieldDeclarationRadioButton.setText("Field declaration");
    myFieldDeclarationRadioButton.setMnemonic('D');
    // Index 6 of "Field declaration" is the d that starts the second word, matching D.
    myFieldDeclarationRadioButton.setDisplayedMnemonicIndex(6);
    panel3.add(myFieldDeclarationRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  GridConstraints.SIZEPOLICY_FIXED,
                                                                  null, null, null));
    myClassConstructorRadioButton = new JRadioButton();
    myClassConstructorRadioButton.setText("Class constructor");
    myClassConstructorRadioButton.setMnemonic('S');
    // Index 4 of "Class constructor" is the second s, matching S.
    myClassConstructorRadioButton.setDisplayedMnemonicIndex(4);
    panel3.add(myClassConstructorRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  GridConstraints.SIZEPOLICY_FIXED,
                                                                  null, null, null));
    final Spacer spacer1 = new Spacer();
    panel3.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel4.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel2.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel4.setBorder(PlainSmallWithIndent.createTitledBorder(null, "Visibility", 0, 0, null, null));
    myPublicRadioButton = new JRadioButton();
    myPublicRadioButton.setText("public");
    myPublicRadioButton.setMnemonic('U');
    // Index 1 of "public" is the u. protected and private below use index 2, which gives the o and
    // the i.
    myPublicRadioButton.setDisplayedMnemonicIndex(1);
    panel4.add(myPublicRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                        null));
    myProtectedRadioButton = new JRadioButton();
    myProtectedRadioButton.setText("protected");
    myProtectedRadioButton.setMnemonic('O');
    myProtectedRadioButton.setDisplayedMnemonicIndex(2);
    panel4.add(myProtectedRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_FIXED, null,
                                                           null, null));
    myPrivateRadioButton = new JRadioButton();
    myPrivateRadioButton.setText("private");
    myPrivateRadioButton.setMnemonic('I');
    myPrivateRadioButton.setDisplayedMnemonicIndex(2);
    panel4.add(myPrivateRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                         GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                         null));
    final Spacer spacer2 = new Spacer();
    panel4.add(spacer2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myIntroduceMethodPanel = new JPanel();
    myIntroduceMethodPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myIntroduceMethodPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(myIntroduceMethodPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           null, null, null));
    myIntroduceMethodPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null, "Introduce Method", 0, 0, null, null));
    myEmbedingRadioButton = new JRadioButton();
    myEmbedingRadioButton.setText("Embeding");
    myEmbedingRadioButton.setMnemonic('E');
    // Both Introduce Method labels underline their first letter: E here and C for Concatenation.
    myEmbedingRadioButton.setDisplayedMnemonicIndex(0);
    myIntroduceMethodPanel.add(myEmbedingRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                          GridConstraints.FILL_NONE,
                                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myConcatenationRadioButton = new JRadioButton();
    myConcatenationRadioButton.setText("Concatenation");
    myConcatenationRadioButton.setMnemonic('C');
    myConcatenationRadioButton.setDisplayedMnemonicIndex(0);
    myIntroduceMethodPanel.add(myConcatenationRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                               GridConstraints.FILL_NONE,
                                                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                               GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer3 = new Spacer();
    // The last root row holds a vertical spacer that can grow, keeping the groups packed at the
    // top when the dialog is taller.
    panel1.add(spacer3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    // Each ButtonGroup allows at most one selected button in its set: Concatenation and Embeding,
    // the three init places, and the three visibilities.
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

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same root panel that createCenterPanel supplies to the dialog.
    return myCenterPanel;
  }
}
