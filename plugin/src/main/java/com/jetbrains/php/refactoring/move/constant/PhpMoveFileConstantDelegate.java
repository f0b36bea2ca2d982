/*
 * Moves PHP constants declared at file level into a class chosen by the user. canMove accepts a
 * selection only when every element is a Constant. doMove then checks that the file is writable,
 * rejects constants whose value cannot be a class constant, and opens PhpMoveFileConstantDialog.
 * When the dialog is accepted with a target class, PhpMoveFileConstantProcessor performs the move.
 * tryToMove runs the same value check earlier, so a bad constant shows a hint instead of reaching
 * the dialog, and each stage is reported to the usage collector under MOVE_FILE_CONSTANT_ID.
 */
package com.jetbrains.php.refactoring.move.constant;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveFileConstantDelegate extends PhpMoveDelegateBase {
  /**
   * Identifier passed to PhpMoveRefactoringUsageCollector for the started, finished and cancelled
   * events of this refactoring.
   */
  public static final String MOVE_FILE_CONSTANT_ID = "move.file.constant";

  @Override
  public boolean canMove(final PsiElement[] elements, @Nullable final PsiElement targetContainer, @Nullable PsiReference reference) {
    for (PsiElement element : elements) {
      if (!(element instanceof Constant)) {
        return false;
      }
    }

    // Without a target container the constant check alone decides; with one, the base class also
    // has to accept the container.
    return targetContainer == null || super.canMove(elements, targetContainer, reference);
  }

  @Override
  public String getRefactoringName() {
    return getRefactoringNameText();
  }

  @Override
  public void doMove(final Project project, final PsiElement[] elements, @Nullable final PsiElement targetContainer, @Nullable final MoveCallback callback) {
    // Only the first element is checked for read-only status, so the constants are assumed to come
    // from files with the same writability.
    if (elements.length == 0 || !CommonRefactoringUtil.checkReadOnlyStatus(project, elements[0])) return;
    
    final Collection<Constant> constants = ContainerUtil.filterIsInstance(elements, Constant.class);

    // The move goes ahead only when every element is a Constant; a mixed selection returns
    // silently without any message or statistics event.
    if (!constants.isEmpty() && constants.size() == elements.length) {
      for (Constant constant : constants) {
        // The first constant with a disallowed value shows the error hint and stops the whole
        // move, so the dialog never opens for a partly valid selection.
        if (!checkHasAllowedConstantValue(project, constant, null)) {
          return;
        }
      }
      PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_FILE_CONSTANT_ID);
      PhpMoveFileConstantDialog dialog = new PhpMoveFileConstantDialog(constants);
      if (dialog.showAndGet()) {
        final PhpClass targetClass = dialog.getTargetClass();
        // If the dialog is accepted but yields no class, nothing runs and no finished event is
        // logged.
        if (targetClass != null) {
          new PhpMoveFileConstantProcessor(constants, targetClass).run();
          PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(project, MOVE_FILE_CONSTANT_ID);
        }
      } else {
        PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(project, MOVE_FILE_CONSTANT_ID);
      }
    }
  }

  @Override
  public boolean tryToMove(final PsiElement element,
                           final Project project,
                           final DataContext dataContext,
                           @Nullable PsiReference reference,
                           final Editor editor) {
    if (element instanceof Constant) {
      // Returning true marks the request as handled, so after the hint no other move handler takes
      // the constant.
      if (!checkHasAllowedConstantValue(project, (Constant)element, editor)) {
        return true;
      }
    }
    return super.tryToMove(element, project, dataContext, reference, editor);
  }

  public static boolean checkHasAllowedConstantValue(
      @NotNull Project project, @NotNull Constant constant, @Nullable Editor editor) {
    final PsiElement value = constant.getValue();
    // A constant without a value passes. A new expression is rejected even when
    // PhpCodeValidationUtil would allow it as a constant value.
    if (value != null && (!PhpCodeValidationUtil.isAllowedAsConstantValue(value) || value instanceof NewExpression)) {
      // The editor may be null here (doMove passes null), and the hint is then shown without an
      // editor.
      CommonRefactoringUtil.showErrorHint(
        project, editor,
        getNotAllowedConstantValueMessage(),
        getRefactoringNameText(),
        null
      );
      return false;
    }
    return true;
  }

  @Nls
  private static String getNotAllowedConstantValueMessage() {
    return PhpBundle.message("annotation.expression.is.not.allowed.as.class.constant.value");
  }
  
  @Nls(capitalization = Nls.Capitalization.Title)
  @Nullable
  @Override
  public String getActionName(PsiElement @NotNull [] elements) {
    return PhpBundle.message("refactoring.move.constant.action.name");
  }

  @Nls
  public static String getRefactoringNameText() {
    return PhpBundle.message("refactoring.move.constant.title");
  }
}
