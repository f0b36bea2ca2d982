/*
 * Decides whether inplace member renaming applies to the PHP element at the caret, and builds the
 * renamer used when it does. isAvailable is consulted first. It requires the editor's variable
 * inplace rename setting and accepts constants, functions and non-anonymous classes. When a
 * recognised reference sits at the caret, its text must also match the element's name.
 * createMemberRenamer then chooses which element the PhpMemberInplaceRenamer renames, using
 * isConstructor to spot a class that stands in for a constructor.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenameHandler;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMemberInplaceRenameHandler extends MemberInplaceRenameHandler {

    protected boolean isAvailable(@Nullable PsiElement element, @NotNull Editor editor, @NotNull PsiFile file) {
        if (!editor.getSettings().isVariableInplaceRenameEnabled()) {
            return false;
        }
        // The && binds tighter than ||, so class fields marked constant and plain constants are
        // both accepted here without any caret check.
        if (element instanceof Field && ((Field) element).isConstant() || element instanceof Constant) {
            return true;
        }
        // A caret on the constructor's own name declines inplace rename; with the caret elsewhere,
        // control falls through to the later checks.
        if (element instanceof Method && ((Method) element).getMethodType(true) == Method.MethodType.CONSTRUCTOR) {
            int offset = editor.getCaretModel().getOffset();
            PsiElement identifier = ((Method) element).getNameIdentifier();
            if (identifier != null && identifier.getTextRange().containsOffset(offset)) { //caret on the constructor name itself
                return false;
            }
        }
        if (element instanceof Function) {
            PsiReference referenceAtCaret = PhpRefactoringUtil.getReferenceAtCaret(element, editor); //enable for callback usage
            // On a callback reference (a function named by text), rename is offered only if that
            // text names this function under PHP function-name comparison; with any other
            // reference it stays available.
            if (referenceAtCaret instanceof PhpCallbackReferenceBase) {
                return PhpLangUtil.equalsFunctionNames(((PhpNamedElement) element).getName(), referenceAtCaret.getCanonicalText());
            }
            return true;
        }
        if (element instanceof PhpClass && !((PhpClass) element).isAnonymous()) {
            PsiReference referenceAtCaret = PhpRefactoringUtil.getReferenceAtCaret(element, editor);
            String reference = getReferenceText(referenceAtCaret);
            // A null text means no recognised reference is at the caret, so renaming stays
            // available; otherwise the text must match the class name under PHP class-name
            // comparison.
            return reference == null || PhpLangUtil.equalsClassNames(((PhpNamedElement) element).getName(), reference);
        }
        return false;
    }

    @Nullable
    private static String getReferenceText(@Nullable PsiReference referenceAtCaret) {
        if (referenceAtCaret instanceof PhpCallbackReferenceBase) {
            return referenceAtCaret.getCanonicalText();
        }
        else if (referenceAtCaret instanceof ClassReference) {
            return ((ClassReference) referenceAtCaret).getName();
        }
        else if (referenceAtCaret instanceof Variable) {
            return ((Variable) referenceAtCaret).getName();
        }
        return null;
    }

    @NotNull
    protected MemberInplaceRenamer createMemberRenamer(@NotNull PsiElement element, @NotNull PsiNameIdentifierOwner elementToRename, @NotNull Editor editor) {
        // When the class was substituted for a constructor at the caret, the class itself is
        // renamed; in every case the substituted element is passed second.
        return new PhpMemberInplaceRenamer(isConstructor(element, elementToRename) ? (PsiNamedElement) element : elementToRename, element, editor);
    }

    /**
     * True only when the substituted element is a class and the caret element is its constructor
     * method.
     */
    private static boolean isConstructor(@NotNull PsiElement substituted, PsiNameIdentifierOwner elementAtCaret) {
        if (substituted instanceof PhpClass) {
            return elementAtCaret instanceof Method && ((Method) elementAtCaret).getMethodType(true) == Method.MethodType.CONSTRUCTOR;
        }
        return false;
    }
}
