/*
 * Starts a move refactoring when the caret element is the name of a declaration that the subclass
 * accepts. tryToMove finds that declaration through extractElementByIdentifier, which asks the
 * subclass's isValidTarget about the element's parent. A read-only file gets an error hint titled
 * with getRefactoringName. Otherwise the subclass's doMove receives the declaration.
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
    public abstract String getRefactoringName();

    public boolean tryToMove(final PsiElement element,
                             final Project project,
                             final DataContext dataContext,
                             @Nullable final PsiReference reference,
                             final Editor editor) {
        final PsiFile file = element.getContainingFile();
        PsiElement elementToMove = extractElementByIdentifier(element);
        if (elementToMove != null) {
            // Returning true here still reports the element as handled, even though nothing is
            // moved.
            if (!file.isWritable()) {
                String message = RefactoringBundle.getCannotRefactorMessage(PhpBundle.message("refactoring.common.file.read.only"));
                CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
                return true;
            }
            // doMove gets only the single declaration, with no target container and no callback.
            doMove(project, new PsiElement[]{elementToMove}, null, null);
            return true;
        }
        return false;
    }

    @Nullable
    private PsiElement extractElementByIdentifier(@NotNull PsiElement element) {
        final PsiElement parent = element.getParent();
        // isValidTarget is called with null sources. The cast is reached only when it returns
        // true, so subclasses must return true only for PsiNameIdentifierOwner instances.
        final PsiElement identifier = isValidTarget(parent, null) ? ((PsiNameIdentifierOwner) parent).getNameIdentifier() : null;
        if (identifier == null) {
            return null;
        }
        // Accepts the element if it is the name identifier itself or a sibling directly before or
        // after it. For any other position, such as a token inside the declaration's body, this
        // returns null and tryToMove returns false.
        return identifier == element || identifier == element.getPrevSibling() || identifier == element.getNextSibling() ? parent : null;
    }
}
