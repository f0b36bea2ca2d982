package com.jetbrains.php.refactoring.move.member;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Move-members refactoring: its name, shown as the command and dialog title, and the member a Move
 * on an element is about.
 */
public final class PhpMoveMemberDelegate {
  public static final @Nls String REFACTORING_NAME = getRefactoringName();

  private PhpMoveMemberDelegate() {
  }

  public static @NotNull @Nls String getRefactoringName() {
    return PhpBundle.message("refactoring.move.members.name");
  }

  /**
   * The member itself, or the member the element names (its name identifier); null when the caller
   * found the member unfit to move or the element belongs to no member.
   */
  @Nullable
  public static PhpClassMember extractMemberToMove(@Nullable PsiElement element, boolean suitable) {
    if (!suitable || element == null) {
      return null;
    }
    if (element instanceof PhpClassMember) {
      return (PhpClassMember)element;
    }
    return element.getParent() instanceof PhpClassMember member ? member : null;
  }
}
