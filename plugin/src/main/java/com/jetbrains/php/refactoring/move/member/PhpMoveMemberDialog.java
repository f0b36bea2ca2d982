package com.jetbrains.php.refactoring.move.member;

import com.intellij.openapi.ui.ValidationInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.move.PhpMoveNamedElementToClassDialog;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Move-members dialog: the class the static member moves to, and the check of the destination class the user typed.
 */
public class PhpMoveMemberDialog extends PhpMoveNamedElementToClassDialog<PhpClassMember> {
  public PhpMoveMemberDialog(@NotNull PhpClassMember member) {
    super(member, PhpMoveMemberDelegate.getRefactoringName(),
          PhpBundle.message("refactoring.move.members.label.text.field", member.getName()), phpClass -> true);
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    String text = myChooser.getClassText();
    Collection<PhpClass> classes = PhpIndex.getInstance(myNamedElement.getProject()).getAnyByFQN(PhpLangUtil.toFQN(text));
    String message = PhpMoveMemberConflicts.getValidationResult(classes, text, myNamedElement.getContainingClass(), List.of(myNamedElement), true);
    return message == null ? null : new ValidationInfo(message, getPreferredFocusedComponent());
  }

  /**
   * Null when the typed text names a class other than the source class; else the message to show.
   */
  @Nullable
  public static @Nls String validateClassNames(PhpClass fromClass, String destClassText, Collection<PhpClass> classes) {
    if (classes.isEmpty()) {
      return PhpBundle.message("refactoring.move.constant.unable.to.resolve", destClassText);
    }
    if (classes.contains(fromClass)) {
      return PhpBundle.message("refactoring.move.members.same.class", destClassText);
    }
    return null;
  }
}
