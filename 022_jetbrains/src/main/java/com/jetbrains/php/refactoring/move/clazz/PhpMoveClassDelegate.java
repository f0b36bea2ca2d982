/*
 * Lets the move refactoring handle PHP classes: an element counts as a target only when it is a
 * PhpClass, and doMove opens PhpMoveClassDialog for one selected class, and that dialog drives the
 * rest of the move.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.move.MoveCallback;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;

import org.jetbrains.annotations.Nullable;

public class PhpMoveClassDelegate extends PhpMoveDelegateBase {
    /**
     * PhpMoveClassDialog uses this as its title.
     */
    protected static final String REFACTORING_NAME = PhpBundle.message("refactoring.move.class.name");

    @Override
    public boolean isValidTarget(PsiElement psiElement, PsiElement[] sources) {
        return psiElement instanceof PhpClass;
    }

    @Override
    public String getRefactoringName() {
        return REFACTORING_NAME;
    }

    @Override
    public void doMove(Project project, PsiElement[] elements,
                       @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
        // Any other selection, such as two classes or a non-class element, does nothing.
        if (elements.length == 1 && elements[0] instanceof PhpClass) {
            PhpMoveClassDialog dialog = new PhpMoveClassDialog(project, (PhpClass) elements[0], false);
            dialog.show();
        }
    }
}
