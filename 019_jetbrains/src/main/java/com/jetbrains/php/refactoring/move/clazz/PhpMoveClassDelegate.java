/*
 * Move handler for exactly one PhpClass. tryToMove rejects anonymous classes with an error hint
 * before the base handler's checks run. doMove records a usage event under MOVE_CLASS_ID and then
 * opens PhpMoveClassDialog for the class. The dialog, not this handler, performs the move, and
 * doMove ignores its target container and callback.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import org.jetbrains.annotations.Nullable;

/**
 * @see PhpMoveClassDialog
 */
public class PhpMoveClassDelegate extends PhpMoveDelegateBase {
  /**
   * Identifier passed to the usage collector when a class move starts.
   */
  static final String MOVE_CLASS_ID = "move.class";

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    if (elements.length != 1) {
      return false;
    }
    if (!(elements[0] instanceof PhpClass)) {
      return false;
    }

    // With a null target container, which is what the base tryToMove passes, any single class is
    // accepted. Otherwise the inherited check decides.
    return targetContainer == null || super.canMove(elements, targetContainer, reference);
  }

  @Override
  public String getRefactoringName() {
    return getRefactoringNameText();
  }

  @Override
  public boolean tryToMove(PsiElement element, Project project, DataContext dataContext, @Nullable PsiReference reference, Editor editor) {
    if (element instanceof PhpClass) {
      // Anonymous classes are caught here because canMove alone would accept them as PhpClass
      // instances. Returning true marks the action as handled with only the hint shown.
      if (((PhpClass)element).isAnonymous()) {
        CommonRefactoringUtil.showErrorHint(project, editor,
                                            PhpBundle.message("refactoring.move.class.cannot.move.anonymous.class"),
                                            getRefactoringNameText(), null);
        return true;
      }
    }
    return super.tryToMove(element, project, dataContext, reference, editor);
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    // Repeats the canMove conditions because doMove is public and can be reached without canMove.
    // Any other input returns silently without opening a dialog.
    if (elements.length != 1 || !(elements[0] instanceof PhpClass)) return;

    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_CLASS_ID);
    final PhpMoveClassDialog dialog = new PhpMoveClassDialog(project, (PhpClass)elements[0], false);
    dialog.show();
  }

  @NlsContexts.DialogTitle
  protected static String getRefactoringNameText() {
    // Shared by getRefactoringName and the anonymous-class hint, so both use the same title.
    return PhpBundle.message("refactoring.move.class.name");
  }
}
