package com.jetbrains.php.refactoring.move.member;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Move-members refactoring: its name, shown as the command and dialog title, and the member a Move
 * on an element is about. A Move on a static member (a static method or field, a class constant)
 * moves it to the class the user names.
 */
public class PhpMoveMemberDelegate extends MoveHandlerDelegate {
  public static final @Nls String REFACTORING_NAME = getRefactoringName();
  private static final String MOVE_STATIC_MEMBERS_ID = "move.static.members";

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

  private static boolean isStaticMember(@Nullable PsiElement element) {
    return element instanceof PhpClassMember member && (member instanceof Field field && field.isConstant() || member.getModifier().isStatic());
  }

  @Nullable
  private static PhpClassMember extractStaticMember(@NotNull PsiElement element) {
    return extractMemberToMove(element, isStaticMember(element) || isStaticMember(element.getParent()));
  }

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer) {
    return elements.length == 1 && extractStaticMember(elements[0]) != null;
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    PhpClassMember member = extractStaticMember(elements[0]);
    if (member == null || member.getContainingClass() == null) return;
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_STATIC_MEMBERS_ID);
    PhpMoveMemberDialog dialog = new PhpMoveMemberDialog(member);
    if (dialog.showAndGet()) {
      new PhpMoveMemberProcessor(project, member.getContainingClass(), dialog.getTargetClass(), List.of(member)).run();
    }
    else {
      PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(project, MOVE_STATIC_MEMBERS_ID);
    }
  }

  @Override
  public boolean tryToMove(PsiElement element, Project project, DataContext dataContext, @Nullable PsiReference reference, Editor editor) {
    if (!canMove(new PsiElement[]{element}, null)) return false;
    doMove(project, new PsiElement[]{element}, null, null);
    return true;
  }
}
