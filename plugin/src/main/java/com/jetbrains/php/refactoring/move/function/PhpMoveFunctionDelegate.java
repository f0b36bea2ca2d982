/*
 * Offers the move refactoring for plain PHP functions and runs it once the user picks a target
 * class. canMove and isValidTarget decide whether the action applies. doMove then opens
 * PhpMoveFunctionToClassDialog with the selected functions. Once a class is chosen and confirmed,
 * it hands the functions and the class to PhpMoveFunctionProcessor. Usage statistics record start,
 * finish and cancellation under one shared id.
 */
package com.jetbrains.php.refactoring.move.function;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import java.util.Collection;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class PhpMoveFunctionDelegate extends PhpMoveDelegateBase {
  /**
   * Id under which doMove reports start, finish and cancellation events to the usage collector.
   */
  private static final String MOVE_FUNCTION_ID = "move.function";

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    // One method, closure or non-function anywhere in the selection disables the move for the
    // whole selection.
    for (PsiElement element : elements) {
      if (!canMoveElement(element)) {
        return false;
      }
    }

    // With no target given, the selection alone decides; a given target is also checked by the
    // base class.
    return targetContainer == null || super.canMove(elements, targetContainer, reference);
  }

  @Override
  public String getRefactoringName() {
    return getRefactoringNameText();
  }

  @Override
  public boolean isValidTarget(@Nullable PsiElement targetElement, PsiElement[] sources) {
    // Anonymous classes have no name to write a Class::method reference against, so they are never
    // valid targets. Without functions to move (the base asking whether a class name names what this delegate moves) a class is
    // no target.
    return sources != null && targetElement instanceof PhpClass && !((PhpClass)targetElement).isAnonymous();
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    // Nothing happens for an empty selection. Only the first element is checked for write access,
    // and if it is read-only the move stops.
    if (elements.length == 0 || !CommonRefactoringUtil.checkReadOnlyStatus(project, elements[0])) return;

    @SuppressWarnings("unchecked")
    Collection<Function> functions = (Collection<Function>)StreamEx.of(elements)
      .select(Function.class)
      .collect(Collectors.toList());

    if (!functions.isEmpty()) {
      // The dialog only opens when every selected element is a function; a mixed selection does
      // nothing.
      if (functions.size() == elements.length) {
        PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(project, MOVE_FUNCTION_ID);

        PhpMoveFunctionToClassDialog dialog = new PhpMoveFunctionToClassDialog(functions);
        if (dialog.showAndGet()) {
          PhpClass targetClass = dialog.getTargetClass();
          // A confirmed dialog without a resolved class runs no processor.
          if (targetClass != null) {
            new PhpMoveFunctionProcessor(functions, targetClass).run();
            PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(project, MOVE_FUNCTION_ID);
          }
        }
        else {
          PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(project, MOVE_FUNCTION_ID);
        }
      }
    }
  }

  private static boolean canMoveElement(@Nullable PsiElement element) {
    // Method is itself a Function, so methods are excluded explicitly; closures are excluded too,
    // leaving named standalone functions.
    return (element instanceof Function) && !(element instanceof Method) && !((Function)element).isClosure();
  }

  /**
   * The same title is used by the processor as its command name and usage-view header.
   */
  public static @Nls String getRefactoringNameText() {
    return PhpBundle.message("refactoring.move.function.title");
  }
}
