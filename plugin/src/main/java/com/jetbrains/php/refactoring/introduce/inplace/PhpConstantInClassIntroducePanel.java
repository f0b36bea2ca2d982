package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.introduce.inplace.KeyboardComboSwitcher;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Options of the in-place class constant introducer: the constant's visibility (offered when it has one) and
 * whether to move it to another class instead.
 */
public class PhpConstantInClassIntroducePanel {
  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  @Nullable private final JComboBox<PhpModifier.Access> myVisibilityCombo;
  private final JCheckBox myMoveCheckBox = new JCheckBox(PhpBundle.message("refactoring.introduce.constant.move.to.another.class"));

  public PhpConstantInClassIntroducePanel(Project project, @Nullable PhpModifier.Access access) {
    // Without a visibility (the language level has none for constants) there is nothing to choose.
    myVisibilityCombo = access == null ? null : new JComboBox<>(PhpModifier.Access.values());
    if (myVisibilityCombo != null) {
      myVisibilityCombo.setSelectedItem(access);
      KeyboardComboSwitcher.setupActions(myVisibilityCombo, project);
      myRootPanel.add(myVisibilityCombo, BorderLayout.NORTH);
    }
    myRootPanel.add(myMoveCheckBox, BorderLayout.SOUTH);
  }

  public JPanel getRootPanel() {
    return myRootPanel;
  }

  @Nullable
  public PhpModifier.Access getAccess() {
    return myVisibilityCombo == null ? null : (PhpModifier.Access)myVisibilityCombo.getSelectedItem();
  }

  public boolean moveToAnotherClass() {
    return myMoveCheckBox.isSelected();
  }
}
