/*
 * Builds a small Swing panel in which a checkbox enables three mutually exclusive radio buttons,
 * and tracks the user's choice as a PhpDocCreationOption in myDocOption. setupUI must create the
 * components before the constructor groups the radios and attaches listeners. From then on,
 * clicking the checkbox or a radio rewrites myDocOption. init restores a stored option name and
 * sets myDocOption itself, because Swing's setSelected does not fire ActionListeners. getDocOption
 * then reports the current value.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.openapi.Disposable;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class PhpAddDocOptionsForm implements Disposable {
  private JBCheckBox myAddDocBox;
  private JBRadioButton myCopyButton;
  private JBRadioButton myInheritDocButton;
  private JBRadioButton myDefaultEmptyButton;
  private JPanel myTopPanel;

  /**
   * Starts at NONE to match the initially unchecked box. It is updated only by the listeners and
   * init, never recomputed from the controls on demand.
   */
  private PhpDocCreationOption myDocOption = PhpDocCreationOption.NONE;

  public PhpAddDocOptionsForm() {
    // Must come first: every component referenced below is created here, so grouping or adding
    // listeners before it would hit null fields.
    setupUI();

    // The group makes the three radios mutually exclusive, so at most one of the isSelected
    // branches below can match.
    final ButtonGroup phpDocGroup = new ButtonGroup();
    phpDocGroup.add(myDefaultEmptyButton);
    phpDocGroup.add(myCopyButton);
    phpDocGroup.add(myInheritDocButton);

    myAddDocBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Checking the box derives the option from whichever radio is already selected. For
        // example, after init(null) the default radio is preselected, so checking the box yields
        // DEFAULT. If no radio were selected, myDocOption would keep its previous value.
        if (myAddDocBox.isSelected()) {
          setButtonsEnabled(true);
          if(myInheritDocButton.isSelected()) {
            myDocOption = PhpDocCreationOption.INHERIT;
          }
          else if (myCopyButton.isSelected()) {
            myDocOption = PhpDocCreationOption.COPY_ALWAYS;
          }
          else if (myDefaultEmptyButton.isSelected()) {
            myDocOption = PhpDocCreationOption.DEFAULT;
          }
        }
        else {
          setButtonsEnabled(false);
          myDocOption = PhpDocCreationOption.NONE;
        }
      }
    });

    myInheritDocButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The checkbox test keeps myDocOption at NONE while the box is unchecked, even if a radio
        // changes state.
        if (myAddDocBox.isSelected() && myInheritDocButton.isSelected()) {
          myDocOption = PhpDocCreationOption.INHERIT;
        }
      }
    });

    myCopyButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (myAddDocBox.isSelected() && myCopyButton.isSelected()) {
          myDocOption = PhpDocCreationOption.COPY_ALWAYS;
        }
      }
    });

    myDefaultEmptyButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (myAddDocBox.isSelected() && myDefaultEmptyButton.isSelected()) {
          myDocOption = PhpDocCreationOption.DEFAULT;
        }
      }
    });
  }

  /**
   * Matches the stored text against enum name() values, so "COPY_ALWAYS" selects the copy radio.
   * Null, or any other name such as "COPY_IF_ABSTRACT", falls through to the unchecked NONE state
   * with the default radio preselected.
   */
  public void init(@Nullable String docOptionName) {
    if (docOptionName != null){
      setButtonsEnabled(true);
      myAddDocBox.setSelected(true);
      if (docOptionName.equals(PhpDocCreationOption.INHERIT.name())) {
        myDocOption = PhpDocCreationOption.INHERIT;
        myInheritDocButton.setSelected(true);
        // Returning here skips the reset to NONE below; each recognised name has its own return.
        return;
      }
      else if (docOptionName.equals(PhpDocCreationOption.COPY_ALWAYS.name())) {
        myDocOption = PhpDocCreationOption.COPY_ALWAYS;
        myCopyButton.setSelected(true);
        return;
      }
      else if (docOptionName.equals((PhpDocCreationOption.DEFAULT.name()))) {
        myDocOption = PhpDocCreationOption.DEFAULT;
        myDefaultEmptyButton.setSelected(true);
        return;
      }
    }
    // The default radio is selected even though the radios are disabled, so that checking the box
    // later yields DEFAULT rather than leaving the option at NONE.
    myDocOption = PhpDocCreationOption.NONE;
    setButtonsEnabled(false);
    myDefaultEmptyButton.setSelected(true);
    myAddDocBox.setSelected(false);
  }

  private void setButtonsEnabled(boolean isEnabled) {
    myCopyButton.setEnabled(isEnabled);
    myInheritDocButton.setEnabled(isEnabled);
    myDefaultEmptyButton.setEnabled(isEnabled);
  }

  public JPanel getTopPanel() {
    return myTopPanel;
  }

  public PhpDocCreationOption getDocOption() {
    return myDocOption;
  }

  /**
   * Nothing to release; the panel's components are owned by whichever container shows it.
   */
  @Override
  public void dispose() {
  }

  /**
   * @noinspection ALL
   */
  private void setupUI() {
    myTopPanel = new JPanel();
    // Three rows by two columns: the checkbox sits in row 0, the radio panel in row 1 and a
    // vertical spacer in row 2, while a horizontal spacer fills column 1 across rows 0 and 1.
    myTopPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    myAddDocBox = new JBCheckBox();
    myAddDocBox.setText("Add PHPDoc:");
    myAddDocBox.setMnemonic('D');
    // Index 7 of "Add PHPDoc:" is the 'D' after "PHP", so the underline matches the mnemonic 'D'.
    myAddDocBox.setDisplayedMnemonicIndex(7);
    myTopPanel.add(myAddDocBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myTopPanel.add(spacer1, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    final Spacer spacer2 = new Spacer();
    myTopPanel.add(spacer2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    // The final argument is an indent of 2, which places the radio panel slightly to the right of
    // the checkbox above it.
    myTopPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 2));
    myDefaultEmptyButton = new JBRadioButton();
    myDefaultEmptyButton.setText("Default/Empty template");
    myDefaultEmptyButton.setMnemonic('E');
    // Index 1 of "Default/Empty template" is the 'e', matching mnemonic 'E'.
    myDefaultEmptyButton.setDisplayedMnemonicIndex(1);
    panel1.add(myDefaultEmptyButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCopyButton = new JBRadioButton();
    myCopyButton.setText("Copy from base class");
    myCopyButton.setMnemonic('P');
    // Index 2 of "Copy from base class" is the 'p', matching mnemonic 'P'.
    myCopyButton.setDisplayedMnemonicIndex(2);
    panel1.add(myCopyButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myInheritDocButton = new JBRadioButton();
    myInheritDocButton.setText("With @inheritDoc tag");
    myInheritDocButton.setMnemonic('I');
    // Index 6 of "With @inheritDoc tag" is the 'i' right after '@', matching mnemonic 'I'.
    myInheritDocButton.setDisplayedMnemonicIndex(6);
    panel1.add(myInheritDocButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    // Returns the same panel as getTopPanel.
    return myTopPanel;
  }
}
