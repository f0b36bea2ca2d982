/*
 * Move delegate for PHP classes. It accepts only PhpClass targets and opens a PhpMoveClassDialog
 * for a single class. When reached through PhpMoveDelegateBase.tryToMove, this happens once the
 * caret is on or next to a class name.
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
    final static String REFACTORING_NAME = PhpBundle.message("refactoring.move.class.name");

    @Override
    public boolean isValidTarget(PsiElement psiElement, PsiElement[] sources) {
        // The sources are ignored. Because only PhpClass passes, the base class can safely cast
        // the parent to PsiNameIdentifierOwner.
        return psiElement instanceof PhpClass;
    }

    @Override
    public String getRefactoringName() {
        return REFACTORING_NAME;
    }

    @Override
    public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
        // Several elements, or one that is not a class, open nothing. The dialog is created with
        // canBeParent false.
        if (elements.length == 1 && elements[0] instanceof PhpClass) {
            final PhpMoveClassDialog moveClassDialog = new PhpMoveClassDialog(project, (PhpClass)elements[0], false);
            moveClassDialog.show();
        }
    }

    protected static String getRefactoringNameText() {
        return PhpBundle.message("refactoring.move.class.name");
    }
}
