/*
 * Tunes code completion for PHP files. The lookup list gets focus in PHP files and not in others.
 * Automatic popup is suppressed inside comments and string literals and right after the
 * concatenation operator. Other contexts answer UNSURE and leave the decision to the platform.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.lang.Language;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ThreeState;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class PhpCompletionConfidence extends CompletionConfidence {
    @NotNull
    @Override
    public ThreeState shouldFocusLookup(@NotNull final CompletionParameters parameters) {
        // The language comes from the file holding the completion position, so PHP elements in
        // other-language files are not treated as PHP.
        final Language language = parameters.getPosition().getContainingFile().getLanguage();
        if (language == PhpLanguage.INSTANCE) {
            return ThreeState.YES;
        }
        return ThreeState.NO;
    }

    @NotNull
    @Override
    public ThreeState shouldSkipAutopopup(@Nullable PsiElement contextElement, @NotNull PsiFile psiFile, int offset) {
        // A missing context element or a non-PHP file gives no opinion here.
        if (contextElement == null || contextElement.getContainingFile().getLanguage() != PhpLanguage.INSTANCE) {
            return ThreeState.UNSURE;
        }

        // The non-strict search also matches the context element itself, so a caret directly on a
        // comment or string counts.
        if (PsiTreeUtil.getNonStrictParentOfType(contextElement, PsiComment.class, StringLiteralExpression.class) != null) {
            return ThreeState.YES;
        } else if (contextElement.getNode().getElementType() == PhpTokenTypes.opCONCAT) {
            return ThreeState.YES;
        }

        return ThreeState.UNSURE;
    }
}
