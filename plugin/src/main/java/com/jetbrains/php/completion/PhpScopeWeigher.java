/*
 * Ranks PHP completion suggestions by how close the suggested element sits to the caret, with
 * higher integers for closer matches. Non-PHP files, names starting with "__" and lookup objects
 * that are not PHP named elements all get -1. The remaining checks run in order and the first
 * match wins: the opening tag and "this" get the top weight, imports and elements whose function
 * or method encloses the caret get 3, elements whose class encloses the caret or that sit inside a
 * doc comment get 2, and other elements of the same file get 1.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionWeigher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// It's used to display the best suggestions on the top
public class PhpScopeWeigher extends CompletionWeigher {

    public static final int MAX_WEIGHT = 10;

    @Nullable
    @Override
    public Comparable weigh(@NotNull LookupElement element, @NotNull CompletionLocation completionLocation) {
        final CompletionParameters completionParameters = completionLocation.getCompletionParameters();
        final PsiFile originalFile = completionParameters.getOriginalFile();
        if (!(originalFile instanceof PhpFile)) {
            return -1;
        }

        // Compared by identity, so only that shared instance gets the top weight.
        if (element == PhpCompletionContributor.PHP_OPENING_TAG) {
            return MAX_WEIGHT;
        }

        final String lookupString = element.getLookupString();
        if (lookupString.startsWith("__")) {
            return -1;
        }

        final Object object = element.getObject();
        if (!(object instanceof PhpNamedElement)) {
            return -1;
        }

        final PhpNamedElement namedElement = (PhpNamedElement) object;
        if (namedElement instanceof PhpUse) {
            return 3;
        }

        if ("this".equalsIgnoreCase(namedElement.getName())) {
            return MAX_WEIGHT;
        }

        final PsiElement position = completionParameters.getPosition();

        // Checked before the class test, because an element local to the caret's function would
        // also pass that wider test and would get only 2.
        if (PsiTreeUtil.isAncestor(PhpPsiUtil.getParentByCondition(namedElement, Function.INSTANCEOF), position, false)) {
            return 3;
        }
        if (PsiTreeUtil.isAncestor(PhpPsiUtil.getParentByCondition(namedElement, Method.INSTANCEOF), position, false)) {
            return 3;
        }
        if (PsiTreeUtil.isAncestor(PhpPsiUtil.getParentByCondition(namedElement, PhpClass.INSTANCEOF), position, false)) {
            return 2;
        }
        if (PhpPsiUtil.getParentByCondition(namedElement, PhpDocComment.INSTANCEOF) != null) {
            return 2;
        }

        // Completion works on a copy of the file, so the element's file is mapped back to its
        // original file before comparing.
        if (namedElement.getContainingFile().getOriginalFile() == originalFile) {
            return 1;
        }

        return -1;
    }
}
