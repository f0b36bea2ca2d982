/*
 * Connects the generic move action to the instance-method refactoring. canMove accepts a single
 * element when the member extraction succeeds, with the flag telling it whether the parent is a
 * non-static method. isValidTarget allows only named classes. doMove and tryToMove both route the
 * method to PhpMoveInstanceMethodHandler, which opens its own dialog.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberDelegate;

import org.jetbrains.annotations.Nullable;

public class PhpMoveInstanceMethodHandlerDelegate extends MoveHandlerDelegate {
  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer) {
    // Exactly one element is required; any other count refuses the move.
    if (elements.length != 1) return false;
    final PsiElement element = elements[0];
    final PsiElement parent = element.getParent();
    return PhpMoveMemberDelegate.extractMemberToMove(element, isSuitableMethod(parent)) != null;
  }

  private static boolean isSuitableMethod(PsiElement method) {
    return method instanceof Method && !((Method)method).isStatic();
  }

  @Override
  public boolean isValidTarget(PsiElement targetElement, PsiElement[] sources) {
    // Anonymous classes have no name to move into, so they are refused as targets.
    return (targetElement instanceof PhpClass && !((PhpClass)targetElement).isAnonymous());
  }

  /** Outside the editor (no data context): the method that canMove found moves through the same handler as from the editor. */
  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    PsiElement method = PhpMoveMemberDelegate.extractMemberToMove(elements[0], isSuitableMethod(elements[0].getParent()));
    // Passes an empty data context, so the handler finds no editor and shows its hints without
    // one.
    if (method instanceof Method) new PhpMoveInstanceMethodHandler().invoke(project, new PsiElement[]{method}, dataId -> null);
  }

  @Override
  public boolean tryToMove(PsiElement element, Project project, DataContext dataContext, PsiReference reference, Editor editor) {
    // Claims only non-static methods. Returning true tells the move framework the element is
    // handled; false lets other delegates try.
    if (element instanceof Method){
      Method method = (Method)element;
      if (!method.isStatic()) {
        final PhpMoveInstanceMethodHandler moveHandler = new PhpMoveInstanceMethodHandler();
        moveHandler.invoke(project, new PsiElement[]{method}, dataContext);
        return true;
      }
    }
    return false;
  }
}
