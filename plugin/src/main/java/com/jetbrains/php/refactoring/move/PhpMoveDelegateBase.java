/*
 * Base for PHP move handlers. A subclass names its targets through isValidTarget and opens its own
 * UI in doMove, while this class maps the element under the caret, usually a name token, to the
 * declaration it names. canMove requires that mapping for every element. tryToMove uses the
 * mapping, shows a hint for read-only files, and otherwise calls doMove.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveDelegateBase extends MoveHandlerDelegate {

    @Override
    public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer) {
        // One element without a matching declaration rejects the whole selection; an empty array
        // goes straight to the base check.
        for (PsiElement element : elements) {
            if (extractElementByIdentifier(element) == null) {
                return false;
            }
        }
        return super.canMove(elements, targetContainer);
    }

    /**
     * Used as the title of error hints.
     */
    public abstract String getRefactoringName();

    @Override
    public boolean tryToMove(PsiElement element, Project project,
            DataContext dataContext, @Nullable PsiReference reference,
            Editor editor) {
        final PsiFile file = element.getContainingFile();

        PsiElement elementToMove = extractElementByIdentifier(element);
        // A delegate that judges the element itself (a function, a file constant) takes it where it can move before a target is chosen.
        if (elementToMove == null && canMove(new PsiElement[]{element}, null, reference)) elementToMove = element;
        // Returning true reports the event as handled, even when only the read-only hint was
        // shown.
        if (elementToMove != null) {
            if (!file.isWritable()) {
                String message = RefactoringBundle.getCannotRefactorMessage(PhpBundle.message("refactoring.common.file.read.only"));
                CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
                return true;
            }
            // No target container or callback is known here; doMove lets the user choose through
            // its own UI.
            doMove(project, new PsiElement[]{elementToMove}, null, null);
            return true;
        }
        return false;
    }

    /**
     * Returns the parent when it is a valid target and its name identifier is the element itself
     * or the sibling just before or after it; an example is the name token inside a PhpClass.
     * Otherwise it returns null. The cast assumes that each valid target is a
     * PsiNameIdentifierOwner.
     */
    @Nullable
    private PsiElement extractElementByIdentifier(final @NotNull PsiElement element) {
        PsiElement refactoringParent = element.getParent();
        PsiElement identifier = isValidTarget(refactoringParent, null) ? ((PsiNameIdentifierOwner) refactoringParent).getNameIdentifier() : null;
        if (identifier == null) {
            return null;
        }
        if (identifier == element || identifier == element.getPrevSibling() || identifier == element.getNextSibling()) {
            return refactoringParent;
        }
        return null;
    }
}
