/*
 * Ranks PHP completion items by how closely the scope that declares them encloses the caret, with
 * higher numbers for closer scopes. Non-PHP files and lookup objects that are not PHP named
 * elements get null. Names starting with "__" get -1. "this" gets 10, an enclosing function or
 * method gets 3, and an enclosing class or a doc comment declaration gets 2. Otherwise the item
 * gets 1 if it is from the same file and 0 if not.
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
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScopeWeigher extends CompletionWeigher {
    @Override
    @Nullable
    public Comparable weigh(@NotNull LookupElement element, @NotNull CompletionLocation completionLocation) {
        final CompletionParameters completionParameters = completionLocation.getCompletionParameters();
        final PsiFile originalFile = completionParameters.getOriginalFile();
        if (!(originalFile instanceof PhpFile)) {
            return null;
        }
        // This check runs before the lookup object is inspected, so -1 applies to any lookup
        // object whose string starts with a double underscore.
        if (element.getLookupString().startsWith("__")) {
            return -1;
        }

        final Object lookupObject = element.getObject();
        if (!(lookupObject instanceof PhpNamedElement)) {
            return null;
        }

        final PhpNamedElement item = (PhpNamedElement) lookupObject;
        // The name is compared case-insensitively, so "This" also gets the top weight of 10.
        if ("this".equalsIgnoreCase(item.getName())) {
            return 10;
        }

        final PsiElement position = completionParameters.getPosition();
        // Passing false means the caret position itself also counts as inside the item's enclosing
        // function.
        if (PsiTreeUtil.isAncestor(item.getParentOfType(Function.class), position, false)) {
            return 3;
        }

        if (PsiTreeUtil.isAncestor(item.getParentOfType(Method.class), position, false)) {
            return 3;
        }

        if (PsiTreeUtil.isAncestor(item.getParentOfType(PhpClass.class), position, false)) {
            return 2;
        }

        // A declaration inside a doc comment weighs 2 wherever the caret is.
        if (item.getParentOfType(PhpDocComment.class) != null) {
            return 2;
        }

        // The item's file is mapped back through getOriginalFile so it can be compared with the
        // completion's original file. A local declaration therefore gets 1 and a declaration from
        // elsewhere gets 0.
        return item.getContainingFile().getOriginalFile() == originalFile ? 1 : 0;
    }
}
