/*
 * Lets the user pick the class that receives a collection of file constants, and blocks the choice
 * when the class already has a field with any of their names. The first constant supplies the
 * element and the label text. Every class passes the chooser's filter, so name clashes are caught
 * only by validation.
 */
package com.jetbrains.php.refactoring.move.constant;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveNamedElementToClassDialog;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for picking the class that receives the moved file constants.
 */
public class PhpMoveFileConstantDialog extends PhpMoveNamedElementToClassDialog<Constant> {
  private final Collection<Constant> myConstants;

  public PhpMoveFileConstantDialog(@NotNull Collection<Constant> constants) {
    super(ContainerUtil.getFirstItem(constants), PhpMoveFileConstantDelegate.getRefactoringNameText(),
          PhpBundle.message("refactoring.move.constant.label.text.field", ContainerUtil.getFirstItem(constants).getName()),
          phpClass -> true);
    myConstants = constants;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    // Errors from the base dialog come first, so the per-constant check runs only once they all
    // pass.
    ValidationInfo info = super.doValidate();
    if (info != null) return info;
    PhpClass targetClass = getTargetClass();
    if (targetClass != null) {
      // Stops at the first clashing constant, so the message names only that one even if several
      // clash.
      for (Constant constant : myConstants) {
        if (targetClass.findOwnFieldByName(constant.getName(), true) != null) {
          return new ValidationInfo(PhpBundle.message("refactoring.move.constant.class.already.contains.method",
                                                      myChooser.getClassText(), constant.getName()), getPreferredFocusedComponent());
        }
      }
    }
    return null;
  }
}
