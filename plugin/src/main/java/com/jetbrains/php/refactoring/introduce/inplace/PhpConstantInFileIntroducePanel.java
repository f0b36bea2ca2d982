package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.introduce.inplace.KeyboardComboSwitcher;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Options of the in-place file constant introducer: declare it with define() or const, or move it to a class instead.
 */
public class PhpConstantInFileIntroducePanel {
  private static final String DEFINE = "define";
  private static final String CONST = "const";

  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  private final JComboBox<String> mySyntaxCombo = new JComboBox<>(new String[]{CONST, DEFINE});
  private final JCheckBox myMoveCheckBox = new JCheckBox(PhpBundle.message("refactoring.introduce.constant.move.to.another.class"));

  /** The syntax is a choice only at file level and where the value may stand in a const declaration (as in the dialog). */
  public static boolean canBeShown(@NotNull PhpIntroduceContext context) {
    return context.getScope() instanceof PhpFile && PhpCodeValidationUtil.isAllowedAsConstantValue(context.getLogicalElement());
  }

  public PhpConstantInFileIntroducePanel(Project project, boolean defineSyntax) {
    mySyntaxCombo.setSelectedItem(defineSyntax ? DEFINE : CONST);
    KeyboardComboSwitcher.setupActions(mySyntaxCombo, project);
    myRootPanel.add(mySyntaxCombo, BorderLayout.NORTH);
    myRootPanel.add(myMoveCheckBox, BorderLayout.SOUTH);
  }

  public JPanel getRootPanel() {
    return myRootPanel;
  }

  public boolean isDefineSyntax() {
    return DEFINE.equals(mySyntaxCombo.getSelectedItem());
  }

  public boolean moveToAnotherClass() {
    return myMoveCheckBox.isSelected();
  }
}
